package unnamed;

/**
 * List screen with four rows: 0 driver, 1 race, 2 laps, 3 difficulty. Each row cycles with
 * wraparound, and the highlighted row's details show as up to two centred lines in a box below the
 * rows.
 */
public final class RaceSetupScreen extends ListControl
{
    /**
     * Up to two detail lines shown in the box; the select methods refill them only for the
     * highlighted row.
     */
    private ByteStringBuilder topText = new ByteStringBuilder(64);
    private ByteStringBuilder bottomText = new ByteStringBuilder(64);
    private int highlightColor2;
    private Rect boxRect;
    private String title;
    private String subtitle;
    private String[] options;
    private String[] modeLabels;
    private String[] mileDistances;
    
    public RaceSetupScreen()
    {
        mileDistances = new String[]
        {
            "1.5 Miles", "0.5 Miles", "1.4 Miles", "2.5 Miles", "2.5 Miles",
            "1.5 Miles", "0.5 Miles", "1.1 Miles", "1.0 Miles", "2.7 Miles"
        };
        boxRect = new Rect();
    }
    
    /**
     * With param 0 the call only reports progress 10 to the loading bar; any other param loads the
     * strings and builds the list, returning 100, or -1 without touching the bar if the resource
     * stream cannot be opened.
     */
    public final int run(GameScreen gameDisplay, int cmd, int data, int param)
    {
        int progress;
        if(param == 0)
        {
            progress = 10;
        }
        else
        {
            super.run(gameDisplay, cmd, data, param);
            Painter g = screen.graphics;
            boolean opened = ResourceLoader.openStream();
            if(!opened)
            {
                return -1;
            }
            else
            {
                // The strings are read by index from one open stream, which is closed before the
                // list is built.
                String caption = ResourceLoader.readString(20);
                String firstLabel = ResourceLoader.readString(3);
                String secondLabel = ResourceLoader.readString(4);
                title = ResourceLoader.readString(134);
                subtitle = ResourceLoader.readString(15);
                // These counts must match the wrap bounds in selectLaps (4) and selectDifficulty (3).
                options = new String[4];
                for(int i = 0; i < 4; i++)
                    options[i] = ResourceLoader.readString(8 + i);
    
                modeLabels = new String[3];
                for(int j = 0; j < 3; j++)
                    modeLabels[j] = ResourceLoader.readString(12 + j);
    
                ResourceLoader.closeStream();
                // All four rows get the same initial label; the select calls below replace each
                // row's label and value.
                String labels[] = new String[4];
                for(int k = 0; k < 4; k++)
                    labels[k] = "Bank of America 500";
    
                // room for two text lines, each one pixel apart
                int boxHeight = 1 + 2 * (labelFont.height + 1);
                setContentAuto(4, labels, caption, false, false, firstLabel, secondLabel);
                boxRect.left = 0;
                boxRect.right = g.getWidth2() - 1;
                // Centres the box in the space between the last row and height - rowHeight - 2;
                // with rowsBottom 100, height 208, rowHeight 20 and a font height of 8 (box height
                // 19) the spare space is 67, so top is 133 and bottom 151.
                boxRect.top = rowsBottom + (g.getHeight2() - rowHeight - 2 - rowsBottom - boxHeight >> 1);
                boxRect.bottom = boxRect.top + boxHeight - 1;
                highlightColor2 = g.packRgb(200, 210, 240);
                GameOptions gameOptions = screen.options;
                selectDriver(gameOptions.driverIndex);
                // selectRace runs before selectLaps because lapsFor reads the race row's value for
                // the fourth laps option.
                selectRace(gameOptions.raceIndex);
                selectLaps(gameOptions.lapsRow);
                selectDifficulty(gameOptions.difficulty);
                setSelected(0);
                progress = 100;
            }
        }
        gameDisplay.loadingBar.tick(progress);
        gameDisplay.loadingBar.draw();
        return progress;
    }
    
    public final void leave()
    {
        super.leave();
    }
    
    public final void draw(GameScreen gameDisplay)
    {
        super.draw(gameDisplay);
        // The box appears only when a line has text. selectDifficulty clears both lines, so the mode row
        // shows no box.
        if(topText.length > 0 || bottomText.length > 0)
        {
            screen.graphics.fillRect(boxRect, highlightColor2);
            int i = boxRect.top + 1;
            if(topText.length > 0)
            {
                // The subtraction binds before the shift, so the line is centred: width 176 and
                // text width 100 give originX + 38.
                int j = originX + (width - labelFont.textWidth(topText) >> 1);
                screen.graphics.drawTextBuffer(labelFont, topText, j, i);
                // The second line drops by one font height plus a pixel, or takes the first line's
                // place when the top line is empty.
                i += labelFont.height + 1;
            }
            if(bottomText.length > 0)
            {
                int k = originX + (width - labelFont.textWidth(bottomText) >> 1);
                screen.graphics.drawTextBuffer(labelFont, bottomText, k, i);
            }
        }
    }
    
    public final boolean handleEvent(Message event)
    {
        boolean flag = false;
        // When the parent consumes the event the highlighted row may have changed, so all four
        // rows are re-applied to refresh wrapping and the detail lines.
        flag = super.handleEvent(event);
        if(flag)
        {
            selectDriver(getItemValue(0));
            selectRace(getItemValue(1));
            selectLaps(getItemValue(2));
            selectDifficulty(getItemValue(3));
        }
        switch (event.type)
        {
        default:
            break;
        case 2:
            // Events of type 2 are read as key releases through the shared KeyReleaseMessage.
            StateBuffer stateBuffer = (StateBuffer)event;
            KeyReleaseMessage keyRelease = KeyReleaseMessage.getInstance();
            keyRelease.load(stateBuffer);
            switch (keyRelease.value)
            {
            // Both codes confirm: the chosen values are stored in the shared options and screen 1
            // is requested.
            case 1024:
            case 1048576:
                screen.options.driverIndex = getItemValue(0);
                screen.options.raceIndex = getItemValue(1);
                screen.options.difficulty = getItemValue(3);
                screen.options.lapsRow = getItemValue(2);
                // phase is derived from the option row through lapsFor, so it must be read
                // before screens change.
                screen.options.lapCount = lapsFor(getItemValue(2));
                screen.options.initialized = true;
                screen.screenStack.requestReplace(1, 0);
                flag = true;
                break;

            // Both codes leave without saving and request screen 0.
            case 2048:
            case 524288:
                screen.screenStack.requestReplace(0, 0);
                flag = true;
                break;

            case 16384:
            case 32768:
                // 16384 steps the highlighted row back by one and 32768 forward; the select
                // methods wrap the result.
                byte i = 1;
                if(keyRelease.value == 16384)
                    i = -1;
                switch (selectedIndex)
                {
                case 0:
                    selectDriver(getItemValue(0) + i);
                    break;

                case 1:
                    selectRace(getItemValue(1) + i);
                    break;

                case 2:
                    selectLaps(getItemValue(2) + i);
                    break;

                case 3:
                    selectDifficulty(getItemValue(3) + i);
                    break;
                }
                break;
            }
            break;
        }
        return flag;
    }
    
    private void selectRace(int i)
    {
        RaceTable gameSettings = screen.races;
        // Wraps at both ends: with 10 races, 10 becomes 0 and -1 becomes 9.
        if(i >= gameSettings.getRaceCount(0))
            i = 0;
        if(i < 0)
            i = gameSettings.getRaceCount(0) - 1;
        setItem(1, gameSettings.getTrackName(0, i));
        setItemValue(1, i);
        if(selectedIndex == 1)
        {
            topText.reset();
            topText.appendString(gameSettings.getTrackImage(0, i));
            bottomText.reset();
            // mileDistances is indexed by race, so it needs one entry per race in the table.
            bottomText.appendString(mileDistances[i]);
        }
    }
    
    private void selectDriver(int i)
    {
        DriverList driverList = screen.drivers;
        if(i >= driverList.driverCount)
            i = 0;
        if(i < 0)
            i = driverList.driverCount - 1;
        setItem(0, driverList.driverAt(i).nameLabel);
        setItemValue(0, i);
        if(selectedIndex == 0)
        {
            topText.reset();
            // Top line is the title followed by car number, " - " and team; the bottom line is the
            // driver's town.
            topText.appendString(title);
            topText.appendString(driverList.driverAt(i).carNumberLabel);
            topText.appendString(" - ");
            topText.appendString(driverList.driverAt(i).teamLabel);
            bottomText.reset();
            bottomText.appendString(driverList.driverAt(i).townLabel);
        }
    }
    
    private int lapsFor(int i)
    {
        RaceTable gameSettings = screen.races;
        // Rows 0, 1 and 2 give 8, 16 and 32 laps; row 3 keeps the lap count that the race table
        // holds for the race selected in row 1.
        int j = gameSettings.getLaps(0, getItemValue(1));
        switch(i)
        {
        case 0:
            j = 8;
            break;

        case 1:
            j = 16;
            break;

        case 2:
            j = 32;
            break;
        }
        return j;
    }
    
    private void selectLaps(int i)
    {
        if(i >= 4)
            i = 0;
        if(i < 0)
            i = 3;
        setItem(2, options[i]);
        setItemValue(2, i);
        if(selectedIndex == 2)
        {
            topText.reset();
            // Shows a single line, the lap count followed by the subtitle, and clears the bottom
            // line.
            topText.appendInt(lapsFor(i), 0, ' ');
            topText.appendChar(' ');
            topText.appendString(subtitle);
            bottomText.reset();
        }
    }
    
    private void selectDifficulty(int i)
    {
        // Wraps over three modes: 3 becomes 0 and -1 becomes 2.
        if(i >= 3)
            i = 0;
        if(i < 0)
            i = 2;
        setItem(3, modeLabels[i]);
        setItemValue(3, i);
        if(selectedIndex == 3)
        {
            topText.reset();
            bottomText.reset();
        }
    }
}
