/*
 * Loads the pause menu in two calls to run: the first only reports progress 10, and the second
 * builds the three rows and labels and reports 100. Unclaimed key releases then pop the screen
 * stack with a row index.
 */
package unnamed;

/**
 * Screen 10, the race's pause menu. It pops with the chosen row: 0 goes on, 1 restarts the race,
 * 2 goes to the main menu. Back goes on.
 */
public final class PauseMenu extends ListControl {
    public final int run(GameScreen view, int width, int height, int progress) {
        // A progress of 0 loads nothing and returns 10, so all resource reading happens on the
        // next call.
        if (progress == 0) {
            progress = 10;
        } else {
            super.run(view, width, height, progress);
            ResourceLoader.openStream();
            String[] rows = new String[3];
            rows[0] = ResourceLoader.readString(152);
            rows[1] = ResourceLoader.readString(153);
            rows[2] = ResourceLoader.readString(2);
            String title = ResourceLoader.readString(151);
            String back = ResourceLoader.readString(3);
            String select = ResourceLoader.readString(4);
            ResourceLoader.closeStream();
            setContentAuto(3, rows, title, false, true, back, select);
            // Opens with row 0 highlighted, so an immediate confirm resumes the race.
            setSelected(0);
            progress = 100;
        }
        view.loadingBar.tick(progress);
        view.loadingBar.draw();
        return progress;
    }

    public final boolean handleEvent(Message message) {
        // Events the base list claims, such as moving the highlight, never reach the pop logic
        // below.
        if (super.handleEvent(message)) {
            return true;
        }
        if (message.type == 2) {
            KeyReleaseMessage state = KeyReleaseMessage.getInstance();
            state.load((StateBuffer) message);
            switch (state.value) {
                case 1024:
                case 1048576:
                    screen.screenStack.requestPop(selectedIndex);
                    return true;
                case 2048:
                case 524288:
                    // Back pops with 0, the same result as confirming row 0.
                    screen.screenStack.requestPop(0);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
