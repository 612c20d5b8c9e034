package app.game;

import com.solderio.global.LevelProgress;

public final class DelayedStarter implements Runnable {
  public final SoundManager owner;
  public final long delay;

  public DelayedStarter(SoundManager owner, long delay) {
    this.owner = owner;
    this.delay = delay;
  }

  @Override
  public final void run() {
    // Schedule the sound action for the lazily resolved index after the delay
    int setIndex = ((Number) owner.lazyInit.getValue()).intValue();
    TaskRunner2 task = new TaskRunner2(owner, setIndex, 1);
    LevelProgress.scheduleDelayed(delay, task);
  }
}
