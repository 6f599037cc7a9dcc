/*
 * Client screen that lists the player's owned maids five per page and sends one of four action
 * codes for the selected maid through MaidHomeNetwork. m_7856_ rebuilds the list from
 * RemoteMaidClientAccess, resolves the selection against the shared selectedId and lays out the
 * row, action, paging and done buttons. m_88315_ draws the titles, the buttons and the maid
 * previews through RemoteMaidRenderHelper. Changing page replaces the screen with a
 * RemoteMaidControlScreenWithState, which carries the page and selection into the next m_7856_.
 */
package com.obrera.maidupgrades.remote;

import com.obrera.maidupgrades.home.network.MaidHomeNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RemoteMaidControlScreen extends Screen {
    private static final int PAGE_SIZE = 5;
    /**
     * Snapshot taken when m_7856_ runs. It is not refreshed until that method runs again.
     */
    private final List<Object> maids = new ArrayList<>();
    /**
     * Zero-based page index. RemoteMaidControlScreenWithState sets it, along with selected, before
     * the parent builds the layout.
     */
    public int page;
    public Object selected;

    private RemoteMaidControlScreen() {
        super(Component.m_237115_("gui.maid_upgrades.remote.title"));
    }

    public static void open() {
        RemoteMaidClientAccess.setScreen(new RemoteMaidControlScreen());
    }

    @Override
    public void m_7856_() {
        maids.clear();
        maids.addAll(RemoteMaidClientAccess.ownedAvailableMaids());

        int selectedId = RemoteMaidClientAccess.selectedId();

        // A maid matching the shared selectedId replaces selected. If none matches, any value
        // already set, such as one carried in by the subclass, is kept even when that maid is
        // absent from the list.
        for (Object maid : maids) {
            if (RemoteMaidClientAccess.entityId(maid) == selectedId) {
                selected = maid;
            }
        }

        // The nearest maid becomes the selection and is also published globally, so the stop
        // hotkey targets the same maid.
        if (selected == null && !maids.isEmpty()) {
            selected = maids.get(0);
            RemoteMaidClientAccess.select(selected);
        }

        // Centres a layout about 500 by 290 pixels but never places it left of 18 or above 38.
        // Example: width 400 gives max(18, -50) = 18.
        int left = Math.max(18, this.f_96543_ / 2 - 250);
        int top = Math.max(38, this.f_96544_ / 2 - 145);
        // Example: page 1 shows indices 5 to 9 and stops early at the end of the list.
        int start = page * PAGE_SIZE;

        for (int i = 0; i < PAGE_SIZE; i++) {
            int index = start + i;

            if (index >= maids.size()) {
                break;
            }

            Object maid = maids.get(index);
            // Rows are 48 pixels apart and each button is 42 pixels tall.
            int y = top + 32 + i * 48;

            m_142416_(Button.m_253074_(
                    Component.m_237113_(RemoteMaidClientAccess.name(maid) + " (" + RemoteMaidClientAccess.distance(maid) + "m)"),
                    button -> {
                        selected = maid;
                        RemoteMaidClientAccess.select(maid);
                    }
            ).m_252987_(left, y, 220, 42).m_253136_());
        }

        int actionX = left + 245;
        int actionY = top + 172;

        // The mark, go, stop and follow buttons send codes 0, 1, 2 and 4. Code 3 is sent by the
        // stop hotkey in RemoteMaidHotkeys.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.maid_upgrades.home.mark"), button -> send(0))
                .m_252987_(actionX, actionY, 180, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.maid_upgrades.home.go"), button -> send(1))
                .m_252987_(actionX, actionY + 24, 180, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.maid_upgrades.home.stop"), button -> send(2))
                .m_252987_(actionX, actionY + 48, 180, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.maid_upgrades.home.follow"), button -> send(4))
                .m_252987_(actionX, actionY + 72, 180, 20).m_253136_());

        // Paging buttons appear only when the maids need more than one page.
        if (maids.size() > PAGE_SIZE) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.maid_upgrades.remote.prev"), button -> changePage(-1))
                    .m_252987_(left, top + 276, 104, 20).m_253136_());

            m_142416_(Button.m_253074_(Component.m_237115_("gui.maid_upgrades.remote.next"), button -> changePage(1))
                    .m_252987_(left + 116, top + 276, 104, 20).m_253136_());
        }

        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> close())
                .m_252987_(actionX, top + 276, 180, 20).m_253136_());
    }

    /**
     * Nothing is sent when there is no selection or its id reads as -1.
     */
    private void send(int action) {
        if (selected == null) {
            return;
        }

        int id = RemoteMaidClientAccess.entityId(selected);

        if (id >= 0) {
            MaidHomeNetwork.send(id, action);
        }
    }

    private void changePage(int delta) {
        // Example: 12 maids give (12-1)/5 = 2, so pages run 0 to 2. An empty list gives 0.
        int maxPage = Math.max(0, (maids.size() - 1) / PAGE_SIZE);

        page = Math.max(0, Math.min(maxPage, page + delta));

        // Buttons are built only in m_7856_, so paging opens a new screen, and the subclass
        // carries the page and selection into it.
        RemoteMaidClientAccess.setScreen(new RemoteMaidControlScreenWithState(page, selected));
    }

    private void close() {
        RemoteMaidClientAccess.setScreen(null);
    }

    @Override
    public void m_7379_() {
        close();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        int left = Math.max(18, this.f_96543_ / 2 - 250);
        int top = Math.max(38, this.f_96544_ / 2 - 145);

        graphics.m_280614_(this.f_96547_, this.f_96539_, left, top, 0xFFFFFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.maid_upgrades.remote.description"), left, top + 17, 0xA0A0A0, false);

        if (maids.isEmpty()) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.maid_upgrades.remote.none"), left + 8, top + 58, 0xFF8080, false);
        }

        int panelX = left + 245;

        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.maid_upgrades.remote.selected"), panelX, top + 18, 0xFFD86A, false);

        if (selected != null) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_(RemoteMaidClientAccess.name(selected)), panelX, top + 145, 0xFFFFFF, false);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        if (!maids.isEmpty()) {
            // Previews use the same rows as the buttons, 36 pixels lower. They are drawn after
            // super.m_88315_, so they appear over the buttons.
            int start = page * PAGE_SIZE;

            for (int i = 0; i < PAGE_SIZE; i++) {
                int index = start + i;

                if (index >= maids.size()) {
                    break;
                }

                Object maid = maids.get(index);
                int y = top + 68 + i * 48;

                RemoteMaidRenderHelper.render(graphics, left + 25, y, 18, maid);
            }
        }

        if (selected != null) {
            RemoteMaidRenderHelper.render(graphics, panelX + 90, top + 128, 52, selected);
        }
    }

    /**
     * Assigns page and selected before calling the parent's m_7856_, so the rebuilt screen opens
     * on the clamped page with the same maid.
     */
    public static final class RemoteMaidControlScreenWithState extends RemoteMaidControlScreen {
        private final int initialPage;
        private final Object initialSelected;

        public RemoteMaidControlScreenWithState(int initialPage, Object initialSelected) {
            this.initialPage = initialPage;
            this.initialSelected = initialSelected;
        }

        @Override
        public void m_7856_() {
            this.page = this.initialPage;
            this.selected = this.initialSelected;

            super.m_7856_();
        }
    }
}
