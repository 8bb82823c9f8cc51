package zenderen.controls.components;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * Ein Befehl, der im Swing-Event-Thread läuft. go() kehrt erst zurück, wenn run() fertig ist.
 */
public abstract class JGSwingCmd implements Runnable {

  public abstract void run();

  public void go() {
    if (EventQueue.isDispatchThread()) {
      run();
      return;
    }
    try {
      EventQueue.invokeAndWait(this);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException ex) {
      ex.getCause().printStackTrace();
    }
  }
}
