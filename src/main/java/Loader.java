/**
 * Loads one phase of resources on its own thread while the canvas shows the loading screen
 * (state 9). When the phase ends, the game thread runs nextAction through Engine.runTask.
 */
public class Loader implements Runnable {
    int type;
    int progress;
    int nextAction;
    private final GameCanvas canvas;

    public Loader(GameCanvas canvas, int type, int nextAction) {
        this.canvas = canvas;
        this.type = type;
        this.nextAction = nextAction;
        // The loader is set and the loading state shown before the thread starts, so its progress
        // writes are seen. A nextAction below 0 runs nothing.
        GameCanvas.loader = this;
        GameCanvas.changeState(9);
        new Thread(this).start();
    }

    public void run() {
        canvas.loadResources(type);
    }
}
