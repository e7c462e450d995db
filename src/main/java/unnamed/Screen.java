/*
 * Methods a screen provides for sizing, painting, input, entering and leaving, drawing, and staged
 * loading through run's progress value.
 */
package unnamed;

public interface Screen {
    void resize(int width, int height);

    void paint();

    boolean handleEvent(Message message);

    void enter();

    void leave();

    void draw(GameScreen view);

    int run(GameScreen view, int width, int height, int progress);
}
