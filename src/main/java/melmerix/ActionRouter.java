/*
 * Single listener that connects the main frame's controls and window to MainFrame's handler
 * methods. Each action event is matched by reference against the frame's menu items, radio items
 * and buttons and passed to the one handler for that control. Moves, resizes, window closing and
 * window deactivation go to the frame's own handlers, and the other window and component callbacks
 * do nothing. The router keeps no state beyond the frame reference, so all behaviour lives in
 * MainFrame, and registering this one object as action, component and window listener is what
 * joins the two.
 */
package melmerix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * The frame's one listener: each menu, popup and toolbar action goes to its handler by source,
 * and the frame's own moves, resizes and window events go to its form handlers.
 */
final class ActionRouter implements ActionListener, ComponentListener, WindowListener {
    /**
     * Frame whose component fields serve as dispatch keys and whose methods receive every
     * forwarded event; set once by the constructor and read on every callback.
     */
    private MainFrame frame;

    /**
     * Nothing here adds listeners, so this router must be registered on each control and on the
     * window itself before any of the routing below can happen.
     */
    ActionRouter(MainFrame frame) {
        this.frame = frame;
    }

    /**
     * Walks a fixed chain of reference comparisons (==, not equals) from the top and calls the
     * first handler whose field is the event source. At most one handler runs per event, and an
     * event from an unlisted component, or from a field that is still null, reaches none. For
     * example, a click on aboutItem is compared against every earlier field first and only then
     * reaches aboutActionPerformed, so the cost grows with the position in the chain.
     */
    public final void actionPerformed(ActionEvent evt) {
        // The source is read once so every comparison tests the same object.
        Object source = evt.getSource();
        // The frame is copied into a local so the long chain reads one local instead of the field
        // on each test.
        MainFrame f = frame;
        // If two fields ever held the same component, only the earlier branch would run and the
        // later handler could not be reached, so each control must live in exactly one field.
        if (source == f.sendTextItem) {
            f.sendTextActionPerformed(evt);
        } else if (source == f.sendPageItem) {
            f.sendPageActionPerformed(evt);
        } else if (source == f.giveMicItem) {
            f.giveMicActionPerformed(evt);
        } else if (source == f.removeQueueItem) {
            f.removeQueueActionPerformed(evt);
        } else if (source == f.disconnectUserItem) {
            f.disconnectUserActionPerformed(evt);
        } else if (source == f.muteAudioUserItem) {
            f.muteAudioUserActionPerformed(evt);
        } else if (source == f.muteTextUserItem) {
            f.muteTextUserActionPerformed(evt);
        } else if (source == f.volumeLowerItem) {
            f.volumeLowerActionPerformed(evt);
        } else if (source == f.volumeRaiseItem) {
            f.volumeRaiseActionPerformed(evt);
        } else if (source == f.wbNoPermRadio) {
            f.wbNoPermActionPerformed(evt);
        } else if (source == f.wbDrawRadio) {
            f.wbDrawActionPerformed(evt);
        } else if (source == f.wbDrawClearRadio) {
            f.wbDrawClearActionPerformed(evt);
        } else if (source == f.wbDrawClearLoadRadio) {
            f.wbDrawClearLoadActionPerformed(evt);
        } else if (source == f.promoteItem) {
            f.promoteActionPerformed(evt);
        } else if (source == f.banishItem) {
            f.banishActionPerformed(evt);
        } else if (source == f.awayPopupItem) {
            f.awayPopupActionPerformed(evt);
        } else if (source == f.latchPopupItem) {
            f.latchPopupActionPerformed(evt);
        } else if (source == f.muteOutPopupItem) {
            f.muteOutPopupActionPerformed(evt);
        } else if (source == f.endScreencastItem) {
            f.endScreencastActionPerformed(evt);
        } else if (source == f.exitPopupItem) {
            f.exitPopupActionPerformed(evt);
        } else if (source == f.screencastButton) {
            f.screencastButtonActionPerformed(evt);
        } else if (source == f.recordItem) {
            f.recordActionPerformed(evt);
        } else if (source == f.pauseRecordItem) {
            f.pauseRecordActionPerformed(evt);
        } else if (source == f.awayMenuItem) {
            f.awayActionPerformed(evt);
        } else if (source == f.muteOutMenuItem) {
            f.muteOutActionPerformed(evt);
        } else if (source == f.latchMenuItem) {
            f.latchActionPerformed(evt);
        } else if (source == f.holdCtrlItem) {
            f.holdCtrlActionPerformed(evt);
        } else if (source == f.holdLeftCtrlItem) {
            f.holdLeftCtrlActionPerformed(evt);
        } else if (source == f.holdRightCtrlItem) {
            f.holdRightCtrlActionPerformed(evt);
        } else if (source == f.holdShiftItem) {
            f.holdShiftActionPerformed(evt);
        } else if (source == f.holdLeftShiftItem) {
            f.holdLeftShiftActionPerformed(evt);
        } else if (source == f.holdRightShiftItem) {
            f.holdRightShiftActionPerformed(evt);
        } else if (source == f.holdDisabledItem) {
            f.holdDisabledActionPerformed(evt);
        } else if (source == f.holdGlobalItem) {
            f.holdGlobalActionPerformed(evt);
        } else if (source == f.holdApplicationOnly) {
            f.holdApplicationOnlyActionPerformed(evt);
        } else if (source == f.soundAlwaysRadio) {
            f.soundAlwaysActionPerformed(evt);
        } else if (source == f.soundWhenAwayRadio) {
            f.soundWhenAwayActionPerformed(evt);
        } else if (source == f.soundNeverRadio) {
            f.soundNeverActionPerformed(evt);
        } else if (source == f.soundMicOnItem) {
            f.soundMicOnActionPerformed(evt);
        } else if (source == f.soundMicLostItem) {
            f.soundMicLostActionPerformed(evt);
        } else if (source == f.soundUnreadItem) {
            f.soundUnreadActionPerformed(evt);
        } else if (source == f.soundUserEnteredItem) {
            f.soundUserEnteredActionPerformed(evt);
        } else if (source == f.soundUserLeftItem) {
            f.soundUserLeftActionPerformed(evt);
        } else if (source == f.textTimestampItem) {
            f.textTimestampActionPerformed(evt);
        } else if (source == f.textColorsItem) {
            f.textColorsActionPerformed(evt);
        } else if (source == f.textEmoticonsItem) {
            f.textEmoticonsActionPerformed(evt);
        } else if (source == f.textTabsItem) {
            f.textTabsActionPerformed(evt);
        } else if (source == f.textEnterLeaveItem) {
            f.textEnterLeaveActionPerformed(evt);
        } else if (source == f.textHighlightItem) {
            f.textHighlightActionPerformed(evt);
        } else if (source == f.langArabic) {
            f.langArabicActionPerformed(evt);
        } else if (source == f.langChinese) {
            f.langChineseActionPerformed(evt);
        } else if (source == f.langEnglish) {
            f.langEnglishActionPerformed(evt);
        } else if (source == f.langFrench) {
            f.langFrenchActionPerformed(evt);
        } else if (source == f.langGerman) {
            f.langGermanActionPerformed(evt);
        } else if (source == f.langHebrew) {
            f.langHebrewActionPerformed(evt);
        } else if (source == f.langHindi) {
            f.langHindiActionPerformed(evt);
        } else if (source == f.langHungarian) {
            f.langHungarianActionPerformed(evt);
        } else if (source == f.langJapanese) {
            f.langJapaneseActionPerformed(evt);
        } else if (source == f.langRussian) {
            f.langRussianActionPerformed(evt);
        } else if (source == f.langSpanish) {
            f.langSpanishActionPerformed(evt);
        } else if (source == f.langTurkish) {
            f.langTurkishActionPerformed(evt);
        } else if (source == f.newLanguageItem) {
            f.newLanguageActionPerformed(evt);
        } else if (source == f.micVolumeMenuItem) {
            f.micVolumeMenuActionPerformed(evt);
        } else if (source == f.exitItem) {
            f.exitActionPerformed(evt);
        } else if (source == f.reconnectItem) {
            f.reconnectActionPerformed(evt);
        } else if (source == f.homeItem) {
            f.homeActionPerformed(evt);
        } else if (source == f.stopItem) {
            f.stopActionPerformed(evt);
        } else if (source == f.reloadItem) {
            f.reloadActionPerformed(evt);
        } else if (source == f.backItem) {
            f.backActionPerformed(evt);
        } else if (source == f.forwardItem) {
            f.forwardActionPerformed(evt);
        } else if (source == f.openWhiteboardItem) {
            f.openWhiteboardActionPerformed(evt);
        } else if (source == f.openPresentationItem) {
            f.openPresentationActionPerformed(evt);
        } else if (source == f.prevSlideItem) {
            f.prevSlideActionPerformed(evt);
        } else if (source == f.nextSlideItem) {
            f.nextSlideActionPerformed(evt);
        } else if (source == f.showLogItem) {
            f.showLogActionPerformed(evt);
        } else if (source == f.chatConversationsItem) {
            f.chatConversationsActionPerformed(evt);
        } else if (source == f.nextUnreadItem) {
            f.nextUnreadActionPerformed(evt);
        } else if (source == f.chatDisplayItem) {
            f.chatDisplayActionPerformed(evt);
        } else if (source == f.chatSendToItem) {
            f.chatSendToActionPerformed(evt);
        } else if (source == f.chatTypingItem) {
            f.chatTypingActionPerformed(evt);
        } else if (source == f.userDisplayItem) {
            f.userDisplayActionPerformed(evt);
        } else if (source == f.micVolumeItem) {
            f.micVolumeActionPerformed(evt);
        } else if (source == f.speakerVolumeItem) {
            f.speakerVolumeActionPerformed(evt);
        } else if (source == f.browserAddressItem) {
            f.browserAddressActionPerformed(evt);
        } else if (source == f.browserWindowItem) {
            f.browserWindowActionPerformed(evt);
        } else if (source == f.syncBrowseItem) {
            f.syncBrowseActionPerformed(evt);
        } else if (source == f.lockRoomItem) {
            f.lockRoomActionPerformed(evt);
        } else if (source == f.moderateTextItem) {
            f.moderateTextActionPerformed(evt);
        } else if (source == f.clearLogItem) {
            f.clearLogActionPerformed(evt);
        } else if (source == f.terminateScreencastItem) {
            f.terminateScreencastActionPerformed(evt);
        } else if (source == f.newPollItem) {
            f.newPollActionPerformed(evt);
        } else if (source == f.takeMicItem) {
            f.takeMicActionPerformed(evt);
        } else if (source == f.muteSpeakerItem) {
            f.muteSpeakerActionPerformed(evt);
        } else if (source == f.disconnectSpeakerItem) {
            f.disconnectSpeakerActionPerformed(evt);
        } else if (source == f.raiseSpeakerVolumeItem) {
            f.raiseSpeakerVolumeActionPerformed(evt);
        } else if (source == f.lowerSpeakerVolumeItem) {
            f.lowerSpeakerVolumeActionPerformed(evt);
        } else if (source == f.clearQueueItem) {
            f.clearQueueActionPerformed(evt);
        } else if (source == f.muteAllTextItem) {
            f.muteAllTextActionPerformed(evt);
        } else if (source == f.muteAllAudioItem) {
            f.muteAllAudioActionPerformed(evt);
        } else if (source == f.disconnectAllItem) {
            f.disconnectAllActionPerformed(evt);
        } else if (source == f.onlineHelpItem) {
            f.onlineHelpActionPerformed(evt);
        } else if (source == f.aboutItem) {
            f.aboutActionPerformed(evt);
        }
    }

    /**
     * Every move of the frame is handed to formComponentMoved with the original event.
     */
    public final void componentMoved(ComponentEvent evt) {
        frame.formComponentMoved(evt);
    }

    /**
     * Resizes go to formComponentResized with the event unchanged, so the handler can read the new
     * size from the event's component.
     */
    public final void componentResized(ComponentEvent evt) {
        frame.formComponentResized(evt);
    }

    /**
     * Shown and hidden events are required by ComponentListener, but nothing is done with them.
     */
    public final void componentShown(ComponentEvent evt) {
    }

    public final void componentHidden(ComponentEvent evt) {
    }

    /**
     * The close request is only forwarded; whether the window actually closes or the program exits
     * is decided in formWindowClosing and by the frame's default close operation, not here.
     */
    public final void windowClosing(WindowEvent evt) {
        frame.formWindowClosing(evt);
    }

    /**
     * Losing focus to another window hands the event to hidePopups, so whatever that method hides
     * is dealt with each time the frame stops being the active window.
     */
    public final void windowDeactivated(WindowEvent evt) {
        frame.hidePopups(evt);
    }

    /**
     * Open, close, iconify, deiconify and activate need no action here; these methods exist to
     * satisfy WindowListener.
     */
    public final void windowOpened(WindowEvent evt) {
    }

    public final void windowClosed(WindowEvent evt) {
    }

    public final void windowIconified(WindowEvent evt) {
    }

    public final void windowDeiconified(WindowEvent evt) {
    }

    public final void windowActivated(WindowEvent evt) {
    }
}
