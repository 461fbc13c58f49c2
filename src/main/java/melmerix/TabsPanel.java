package melmerix;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The work area of the frame: the browser, whiteboard and screencast tabs, or an open poll in
 * their place.
 */
final class TabsPanel extends JPanel {
    MainFrame frame;
    JTabbedPane tabs = new JTabbedPane();
    CardLayout cards = new CardLayout();
    /**
     * The poll TabSwitchTask shows; null shows the tabs.
     */
    Component pollComponent;
    int selectedIndex;
    private FrameDecoderPanel screencast;

    TabsPanel() {
        setLayout(cards);
        add(tabs, "tabs");
        tabs.addChangeListener(new TabChangeListener(this));
    }

    final void addTab(String title, Component component, Icon icon) {
        tabs.addTab(title, icon, component);
    }

    /**
     * A component without a tab, such as the whiteboard while the room has none, is ignored.
     */
    final void selectTab(Component component) {
        if (tabs.indexOfComponent(component) >= 0) {
            tabs.setSelectedComponent(component);
        }
    }

    final void showPoll(Component component) {
        pollComponent = component;
        SwingUtilities.invokeLater(new TabSwitchTask(this));
    }

    /**
     * Shows a received screencast in its own tab and brings it to the front. Null removes the tab.
     */
    final void showScreencast(FrameDecoderPanel panel) {
        if (screencast != null) {
            tabs.remove(screencast);
        }
        screencast = panel;
        if (panel != null) {
            addTab("Screencast", panel, null);
            tabs.setSelectedComponent(panel);
        }
    }
}
