package unnamed;

public final class SessionKeeper extends ViewNode implements Runnable {
  static {
    Logger.getLogger("KeepAlive");
  }

  protected final void onLoad(PropertyBundle context)
  {
    super.onLoad(context);

    String sessionid = GameMidlet.getProperty("qk-sessionid");
    String delay = GameMidlet.getProperty("qk-sendtime");

    // The listener is set before polling starts so that the first alarm reaches this node.
    KeepAlivePoller.getInstance().setListener(this);
    KeepAlivePoller.getInstance().start(delay);

    GameMidlet.putProperty("qk-sessionid", sessionid);
  }

  protected final void onError()
  {
  }

  public final void onAlarm(byte alarm) {
    // On alarm 0, the listener is detached so later alarms are ignored, and finish() runs on a new
    // thread.
    if (alarm == 0) {
      KeepAlivePoller.getInstance().setListener(null);
      new Thread(this).start();
    }
  }

  public final void run() {
    finish();
  }
}
