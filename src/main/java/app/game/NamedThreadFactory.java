/*
 * Names each new thread by mode: 0 gives "sounds", 1 gives "thumbs-loader" and any other value
 * gives "simulation". No daemon flag or priority is set, so the threads keep the defaults they
 * inherit.
 */
package app.game;

import java.util.concurrent.ThreadFactory;

/**
 * Creates named threads for the sound, thumbnail loader and simulation executors.
 */
public final class NamedThreadFactory implements ThreadFactory {
  public final int mode;

  public NamedThreadFactory(int mode) {
    this.mode = mode;
  }

  /**
   * Each call makes a fresh, unstarted thread. Under the ThreadFactory contract, the executor that
   * asks for it is the one that starts it.
   */
  @Override
  public final Thread newThread(Runnable runnable) {
    switch (this.mode) {
      case 0:
        {
            Thread thread = new Thread(runnable);
            thread.setName("sounds");
            return thread;
        }

      case 1:
        {
            Thread thread = new Thread(runnable);
            thread.setName("thumbs-loader");
            return thread;
        }

      default:
        {
            Thread thread2 = new Thread(runnable);
            thread2.setName("simulation");
            return thread2;
        }
    }
  }
}
