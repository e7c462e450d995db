/*
 * Sound settings list with two rows, volume on/off and vibration on/off, each toggled between two
 * labels read from ResourceLoader. run loads the labels and builds the list from GameOptions.
 * handleEvent first lets the base class move the selection. It then either toggles the selected
 * row and applies it to the options and the sound player, or leaves the screen and saves the
 * options.
 */
package unnamed;

public final class SoundOptionList extends ListControl
{
    /**
     * Row count passed to setContent.
     */
    public int itemCount3 = 2;
    private String[] firstLabels;
    private String[] secondLabels;
    /**
     * Widest of the four toggle labels. It is passed to setContent as the minimum width, so the
     * column already fits whichever label a row switches to.
     */
    private int maxLabelWidth;

    public final int run(GameScreen parent, int x, int y, int dt)
    {
        int progress;

        // The first call only reports 10; the second call does all the loading and returns 100.
        if (dt == 0)
        {
            progress = 10;
        }
        else
        {
            // The base run must precede setContent, since it sets the screen and the fonts used
            // for measuring.
            super.run(parent, x, y, dt);

            ResourceLoader.openStream();

            // String ids: 46 is the title and 3 the hint; 136–137 are the labels for row 0 and
            // 138–139 those for row 1.
            String title = ResourceLoader.readString(46);
            String hint = ResourceLoader.readString(3);

            maxLabelWidth = 0;

            this.firstLabels = new String[2];

            for (int i = 0; i < 2; ++i)
            {
                this.firstLabels[i] = ResourceLoader.readString(136 + i);

                if (maxLabelWidth < super.font.stringWidth(this.firstLabels[i]))
                {
                	maxLabelWidth = super.font.stringWidth(this.firstLabels[i]);
                }
            }

            secondLabels = new String[2];

            for (int i = 0; i < 2; ++i)
            {
                secondLabels[i] = ResourceLoader.readString(138 + i);

                if (maxLabelWidth < super.font.stringWidth(secondLabels[i]))
                {
                	maxLabelWidth = super.font.stringWidth(secondLabels[i]);
                }
            }

            ResourceLoader.closeStream();
            SoundManager player = SoundManagerHolder.getCurrent();
            // Registers "cntbeep" as sound 2, which is played again when the volume row is
            // toggled.
            player.register(2, AssetManager.getInstance(), "cntbeep");
            player.play(2, 20, 0, 0);

            String[] options = new String[itemCount3];
            GameOptions gameOptions = this.screen.options;

            // Row values mirror the labels: any nonzero volume counts as on (value 1), and
            // vibration true is 1.
            options[0] = gameOptions.volume == 0 ? this.firstLabels[0] : this.firstLabels[1];
            options[1] = gameOptions.vibration ? secondLabels[1] : secondLabels[0];
            setContent(itemCount3, options, title, true, true, hint, null, maxLabelWidth);
            setItemValue(0, gameOptions.volume == 0 ? 0 : 1);
            setItemValue(1, gameOptions.vibration ? 1 : 0);
            setSelected(0);
            progress = 100;
        }

        parent.loadingBar.tick(progress);
        parent.loadingBar.draw();
        return progress;
    }

    public final boolean handleEvent(Message e)
    {
        // The base call moves the selection on up and down, and consumed keeps its result for
        // those codes.
        boolean consumed = super.handleEvent(e);

        switch (e.type)
        {
            case 2:
            {
                KeyReleaseMessage state;
                (state = KeyReleaseMessage.getInstance()).load((StateBuffer)e);

                switch (state.value)
                {
                    case 1024:
                    case 1048576:
                    {
                        if (super.selectedIndex == 2)
                        {
                            consumed = true;
                        }

                        break;
                    }

                    case 2048:
                    case 524288:
                    {
                        // Either of these codes pops this screen and saves the options.
                        screen.screenStack.requestPop(0);
                        consumed = true;
                        screen.options.saveOptions();
                        break;
                    }

                    case 16384:
                    case 32768:
                    {
                        // Flips between 0 and 1. A volume of 128 shows as on; toggling gives 0,
                        // and toggling again stores 255 rather than 128.
                        int next = (getItemValue(super.selectedIndex) + 1) % 2;

                        setItemValue(super.selectedIndex, next);

                        switch (super.selectedIndex)
                        {
                            case 0:
                            {
                                this.setItem(0, this.firstLabels[next]);
                                // Volume is stored as 0 or 255, sent to the player, and then sound
                                // 2 is played.
                                screen.options.volume = next * 255;

                                if (screen.soundPlayer != null)
                                {
                                	screen.soundPlayer.setVolume(next * 255);
                                	screen.soundPlayer.play(2, 100, 100, 0);
                                }

                                break;
                            }

                            case 1:
                            {
                                screen.options.vibration = next == 1;
                                this.setItem(1, secondLabels[next]);

                                if (screen.soundPlayer != null)
                                {
                                	// Turning vibration on also calls vibrate(250).
                                	screen.soundPlayer.setVibrationEnabled(next * 255);

                                    if (next != 0)
                                    {
                                    	screen.soundPlayer.vibrate(250);
                                    }
                                }

                                break;
                            }

                            default:
                                break;
                        }

                        break;
                    }

                    default:
                        break;
                }

                break;
            }

            default:
                break;
        }

        return consumed;
    }
}
