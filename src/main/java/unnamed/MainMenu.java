/*
 * Builds the main menu list and reacts to its entries, using the shared dialog entry 7 of
 * StateStack for confirmation prompts. run reads the "MoreGames_Impl" and "MoreGames_WAP_URI"
 * properties to decide whether a store entry appears, then loads the captions from the string
 * table. Each prompt records pendingAction, and the next resize reads the dialog's action to carry
 * out the answer, such as exiting, setting the volume or opening the link, before clearing
 * pendingAction. paint shows the first-run sound prompt once, after loading the options.
 */
package unnamed;

public final class MainMenu extends ListControl {
    /**
     * 0 none, 1 exit prompt, 2 sound prompt, 3 store prompt.
     */
    private int pendingAction;
    /**
     * 0 no store entry, 1 "static", 2 "wap", 3 "wapstatic".
     */
    private int linkMode;
    private String wapUri;

    public MainMenu() {
        this.pendingAction = 0;
    }

    public final int run(GameScreen view, int width, int height, int progress) {
        LoadingBar titleBar = LoadingBar.getInstance();
        if (progress == 0) {
            progress = 10;
        } else {
            super.run(view, width, height, progress);
            String impl;
            if ((impl = super.screen.game.getAppProperty("MoreGames_Impl")) != null) {
                // The property is matched without regard to case; any other value gives 0.
                String lowered = impl.toLowerCase();
                if (lowered.equals("static")) {
                    this.linkMode = 1;
                } else if (lowered.equals("wap")) {
                    this.linkMode = 2;
                } else if (lowered.equals("wapstatic")) {
                    this.linkMode = 3;
                } else {
                    this.linkMode = 0;
                }
            } else {
                this.linkMode = 0;
            }

            if (this.linkMode != 0) {
                this.wapUri = super.screen.game.getAppProperty("MoreGames_WAP_URI");
                // "wap" with no usable URI removes the store entry, while "wapstatic" falls back
                // to static mode 1; a URI of only spaces counts as missing because of trim.
                if (this.linkMode == 2 && (this.wapUri == null || this.wapUri.trim().equals(""))) {
                    this.linkMode = 0;
                } else if (this.linkMode == 3 && (this.wapUri == null || this.wapUri.trim().equals(""))) {
                    this.linkMode = 1;
                }
            }

            ResourceLoader.openStream();
            String caption = ResourceLoader.readString(2);
            String[] labels = new String[7];
            int[] labelIds;
            (labelIds = new int[7])[0] = 42;
            labelIds[1] = 21;
            labelIds[2] = 22;
            labelIds[3] = 23;
            labelIds[4] = 24;
            int count = 5;
            if (this.linkMode != 0) {
                labelIds[5] = 74;
                count = 6;
            }

            labelIds[count++] = 1;

            int i;
            for(i = 0; i < count; ++i) {
                labels[i] = ResourceLoader.readString(labelIds[i]);
            }

            ResourceLoader.closeStream();
            String leftLabel = ResourceLoader.readString(0);
            String rightLabel = ResourceLoader.readString(4);
            super.setContentAuto(count, labels, caption, true, true, leftLabel, rightLabel);
            this.setSelected(0);
            // Cleared so an answer to an earlier prompt is not acted on after a reload.
            this.pendingAction = 0;
            progress = 100;
        }

        titleBar.tick(progress);
        titleBar.draw();
        return progress;
    }

    public final void resize(int width, int height) {
        super.resize(width, height);
        StateStack stack;
        MenuItem dialog = (MenuItem)(stack = StateStack.getInstance()).getEntry(7);
        if (this.pendingAction == 1) {
            // These two action codes are the confirm keys handled in handleEvent and count as yes.
            if (dialog.action == 1048576 || dialog.action == 1024) {
                stack.requestClear();
            }
        } else if (this.pendingAction == 2) {
            int volume;
            if (dialog.action == 1048576 || dialog.action == 1024) {
                // Yes sets full volume 255 and no sets 0, written to the options and to the player
                // when one exists.
                volume = 255;
            } else {
                volume = 0;
            }

            super.screen.options.volume = volume;
            if (super.screen.soundPlayer != null) {
                super.screen.soundPlayer.setVolume(volume);
            }
        } else if (this.pendingAction == 3 && (this.linkMode == 3 || this.linkMode == 2) && (dialog.action == 1048576 || dialog.action == 1024)) {
            try {
                super.screen.game.platformRequest(this.wapUri);
                super.screen.game.notifyDestroyed();
            } catch (Exception ignored) {
            }
        }

        this.pendingAction = 0;
    }

    public final void paint() {
        // The initialized flag makes the option load and sound prompt happen on the first paint
        // only.
        if (!super.screen.options.initialized) {
            super.screen.options.initialized = true;
            super.screen.options.load();
            this.showHomePrompt();
        }

        super.paint();
    }

    public final boolean handleEvent(Message message) {
        boolean handled = false;
        StateStack stack = StateStack.getInstance();
        super.handleEvent(message);
        switch (message.type) {
            case 2:
                KeyReleaseMessage input;
                (input = KeyReleaseMessage.getInstance()).load((StateBuffer)message);
                switch (input.value) {
                    case 1024:
                    case 1048576:
                        // Indexes follow the order built in run; index 5 is the store entry only
                        // when linkMode is not 0, and otherwise it is the exit entry, so it falls
                        // through to the exit prompt.
                        switch (super.selectedIndex) {
                            case 0:
                                // The quick race options are prepared before the state is
                                // replaced.
                                super.screen.options.prepareQuickRace();
                                stack.requestReplace(1, 0);
                                return true;
                            case 1:
                                stack.requestReplace(2, 0);
                                return true;
                            case 2:
                                stack.requestPeek(6, 0);
                                return true;
                            case 3:
                                stack.requestPeek(9, 0);
                                return true;
                            case 4:
                                stack.requestPeek(8, 0);
                                return true;
                            case 5:
                                if (this.linkMode != 0) {
                                    this.showStorePrompt();
                                    return true;
                                }
                                // without a store link this entry is the exit entry
                            case 6:
                            case 7:
                                this.showExitPrompt();
                                return true;
                            default:
                                return handled;
                        }
                    case 2048:
                    case 524288:
                        // Back keys ask for confirmation instead of leaving at once.
                        this.showExitPrompt();
                        handled = true;
                        break;
                    default:
                        return handled;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    private void showExitPrompt() {
        StateStack stack;
        MenuItem dialog;
        (dialog = (MenuItem)(stack = StateStack.getInstance()).getEntry(7)).subtitleId = 140;
        dialog.titleId = 141;
        dialog.leftId = 52;
        dialog.rightId = 53;
        stack.requestPeek(7, 0);
        this.pendingAction = 1;
    }

    private void showHomePrompt() {
        StateStack stack;
        MenuItem dialog;
        (dialog = (MenuItem)(stack = StateStack.getInstance()).getEntry(7)).subtitleId = 142;
        dialog.titleId = 22;
        dialog.leftId = 52;
        dialog.rightId = 53;
        stack.requestPeek(7, 0);
        this.pendingAction = 2;
    }

    private void showStorePrompt() {
        StateStack stack;
        MenuItem dialog;
        dialog = (MenuItem)(stack = StateStack.getInstance()).getEntry(7);
        // Modes 2 and 3 show a yes or no prompt, and mode 1 shows a notice with only the right
        // key; pendingAction 3 is set in every case, and resize acts on it only in modes 2 and 3.
        if (this.linkMode != 3 && this.linkMode != 2) {
            if (this.linkMode == 1) {
                dialog.subtitleId = 75;
                dialog.titleId = 74;
                dialog.leftId = -1;
                dialog.rightId = 3;
                stack.requestPeek(7, 0);
            }
        } else {
            dialog.subtitleId = 76;
            dialog.titleId = 74;
            dialog.rightId = 53;
            dialog.leftId = 52;
            stack.requestPeek(7, 0);
        }

        this.pendingAction = 3;
    }
}
