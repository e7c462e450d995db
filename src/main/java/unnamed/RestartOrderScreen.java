/*
 * Lists the race's cars in grid order, taking the race session from the RaceScreen held as screen
 * 1 on the screen stack. Loading needs two calls: a call with progress 0 only reports 10 on the
 * loading bar, and a later call builds the rows, reads the title and hint strings and reports 100.
 */
package unnamed;

/**
 * Screen 3: the running order once the field has lined up again after a caution. Select or back
 * returns to the race.
 */
public final class RestartOrderScreen extends ListControl {
    public final int run(GameScreen view, int width, int height, int progress) {
        if (progress == 0) {
            progress = 10;
        } else {
            super.run(view, width, height, progress);
            RaceSession race = ((RaceScreen) screen.screenStack.getScreen(1)).carSet;
            String[] rows = new String[race.carCount];
            // Row i shows grid position i + 1, so grid slot 0 with car number 24 reads "1. #24 "
            // followed by the driver's name.
            for (int i = 0; i < race.carCount; i++) {
                DriverStats driver = race.getGridCar(i).driver;
                rows[i] = (i + 1) + ". #" + driver.carNumberLabel + " " + driver.nameLabel;
            }
            ResourceLoader.openStream();
            String title = ResourceLoader.readString(150);
            String hint = ResourceLoader.readString(4);
            ResourceLoader.closeStream();
            setContentAuto(rows.length, rows, title, false, false, null, hint);
            setSelected(0);
            progress = 100;
        }
        view.loadingBar.tick(progress);
        view.loadingBar.draw();
        return progress;
    }

    public final boolean handleEvent(Message message) {
        // An event the base list consumes ends handling here, so it cannot also trigger the pop
        // below.
        if (super.handleEvent(message)) {
            return true;
        }
        if (message.type == 2) {
            KeyReleaseMessage state = KeyReleaseMessage.getInstance();
            state.load((StateBuffer) message);
            switch (state.value) {
                // The select codes 1024 and 1048576 and the back codes 2048 and 524288 all request
                // the same pop.
                case 1024:
                case 1048576:
                case 2048:
                case 524288:
                    screen.screenStack.requestPop(0);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
