public final class GameTickerThread implements Runnable {
    private GameMidlet canvas;
    public volatile boolean running;

    private GameTickerThread() {
    }

    public GameTickerThread(GameMidlet canvas) {
        this.canvas = canvas;
    }

    /**
     * Ticks the game about four times a second until running is cleared; interrupts are ignored.
     */
    public final void run() {
        this.running = true;

        while(this.running) {
            GameMidlet.repaintNow();

            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                ;
            }
        }

    }
}
