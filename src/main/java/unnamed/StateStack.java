package unnamed;

/**
 * The screen stack GameScreen runs. Requests are kept until the next update, which applies them.
 * A new top screen is loaded by calling run with its last return until it gives 100; once loaded,
 * paint is its per-frame update and draw its drawing, and events go to it alone.
 */
public final class StateStack {
    private static final int NONE = 0;
    private static final int PUSH = 1;
    private static final int REPLACE = 2;
    private static final int POP = 3;
    private static final int CLEAR = 4;
    private static StateStack instance;
    private GameScreen view;
    private ScreenFactory factory;
    private Screen[] screens;
    private int[] ids;
    private int depth;
    private StackEntry[] entries;
    /** load progress of the top screen, 100 once loaded. */
    private int progress;
    private int request;
    private int requestId;
    private int requestParam;

    public StateStack(GameScreen view, ScreenFactory factory) {
        this.view = view;
        this.factory = factory;
        screens = new Screen[factory.getScreenCount()];
        ids = new int[factory.getScreenCount()];
        depth = 0;
        entries = new StackEntry[factory.getMenuCount()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = factory.createItem(i);
        }
        request = NONE;
        instance = this;
    }

    public static StateStack getInstance() {
        return instance;
    }

    /**
     * Puts screen id over the top one, which is left. requestPeek does the same.
     */
    public final void requestPush(int id, int param) {
        setRequest(PUSH, id, param);
    }

    public final void requestPeek(int id, int param) {
        setRequest(PUSH, id, param);
    }

    /**
     * Removes the top screen and puts screen id in its place.
     */
    public final void requestReplace(int id, int param) {
        setRequest(REPLACE, id, param);
    }

    /**
     * Removes the top screen; the one it uncovers is told which screen left and gets param.
     */
    public final void requestPop(int param) {
        setRequest(POP, -1, param);
    }

    /**
     * Removes every screen, after which update returns false.
     */
    public final void requestClear() {
        setRequest(CLEAR, -1, 0);
    }

    private void setRequest(int kind, int id, int param) {
        request = kind;
        requestId = id;
        requestParam = param;
    }

    public final int topId() {
        return depth > 0 ? ids[depth - 1] : -1;
    }

    /**
     * The screen with this id in the stack, the topmost one if several, or null.
     */
    public final Screen getScreen(int id) {
        for (int i = depth - 1; i >= 0; i--) {
            if (ids[i] == id) {
                return screens[i];
            }
        }
        return null;
    }

    public final StackEntry getEntry(int index) {
        return entries[index];
    }

    public final void handleEvent(Message message) {
        if (depth > 0 && progress == 100) {
            screens[depth - 1].handleEvent(message);
        }
    }

    /**
     * Applies the pending request, then loads or updates the top screen. Returns false once the
     * stack is empty.
     */
    public final boolean update() {
        int kind = request;
        request = NONE;
        switch (kind) {
            case PUSH:
                if (depth > 0) {
                    screens[depth - 1].leave();
                }
                push(requestId);
                break;
            case REPLACE:
                remove();
                push(requestId);
                break;
            case POP:
                uncover(remove(), requestParam);
                break;
            case CLEAR:
                while (depth > 0) {
                    remove();
                }
                break;
            default:
                break;
        }
        if (depth == 0) {
            return false;
        }
        Screen top = screens[depth - 1];
        if (progress < 100) {
            progress = top.run(view, view.getWidth(), view.getHeight(), progress);
            if (progress == -1) {
                // A screen that fails to load is taken off again.
                uncover(remove(), 0);
            }
        } else {
            top.paint();
        }
        return depth > 0;
    }

    public final void paint(GameScreen target) {
        if (depth > 0 && progress == 100) {
            screens[depth - 1].draw(target);
        }
    }

    private void push(int id) {
        screens[depth] = factory.createScreen(id);
        ids[depth] = id;
        depth++;
        progress = 0;
    }

    /**
     * Takes the top screen off and returns its id.
     */
    private int remove() {
        depth--;
        int id = ids[depth];
        Screen screen = screens[depth];
        screens[depth] = null;
        // A screen still loading gets no enter, since what it releases may not exist yet.
        if (progress == 100) {
            screen.enter();
        }
        progress = 100;
        return id;
    }

    private void uncover(int leftId, int param) {
        if (depth > 0) {
            screens[depth - 1].resize(leftId, param);
        }
    }
}
