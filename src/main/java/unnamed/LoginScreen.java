/*
 * Builds a test login screen whose layout comes from a UI description fetched over HTTP, with the
 * slow work done on a worker thread. The constructor shows a progress dialog, starts the worker
 * and requests state 1. run drives processState: state 0 blocks on the worker's monitor until
 * setState notifies it. State 1 restores the saved account from RmsCache, rebuilds the panel and
 * clears the progress dialog, then run drops back to state 0. Refresh repeats state 1 and exit
 * leaves the application.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class LoginScreen extends Component implements Action,
    ContainerListener, ResultCallback, Predicate, Runnable {

  /**
   * The worker is started before setState(1). If the notify comes before the worker reaches its
   * wait, the state check under the monitor in processState keeps it from waiting.
   */
  public LoginScreen(TestScreenViewer host) {
    this.host = host;
    this.refreshButton = new SoftKeyCommand("刷新", (byte) 0);
    this.exitButton = new SoftKeyCommand("退出", (byte) 1);
    this.state = 0;
    this.username = null;
    this.password = null;

    UiUtil.loadImage("/res/login/bt_bg");
    UiUtil.loadImage("/res/login/f_bt_bg");
    UiUtil.loadImage("/res/login/login");
    UiUtil.loadImage("/res/login/register");
    UiUtil.loadImage("/res/login/findpass");
    UiUtil.loadImage("/res/login/guest");
    UiUtil.loadImage("/res/login/ok");

    this.setChangeListener(this);
    this.setContainerListener(this);
    this.setInputListener(this);
    this.addCommand(this.exitButton);
    this.progress = new DialogBuilder(this.getLayers());
    this.progress.showProgress(0xfa, null, null);
    this.running = true;
    this.worker = new Thread(this);
    worker.start();
    this.setState(1);
  }

  /**
   * Only the top bar is drawn, and any exception from drawing is swallowed so a paint never fails.
   */
  protected final void onPaint(Graphics g) {
    try {
      UiUtil.drawTopBar(g, this.getBoundsWidth(), this.getBoundsHeight());

    } catch (Exception ex) {
    }
  }

  public final boolean test(Point pt) {
    return true;
  }

  /**
   * Whatever value is passed, state becomes 1, the only working state processState handles. The
   * notify is done while holding the worker's monitor, as Object.notify requires.
   */
  private void setState(int value) {

    this.state = 1;

    synchronized (this.worker) {
      this.worker.notify();
    }
  }

  /**
   * A pass that returns false resets state to 0, so the next pass waits for another setState. The
   * loop ends once onInit clears running.
   */
  public final void run() {

    while (this.running) {
      if (!this.processState()) {
        this.state = 0;
      }
    }
  }

  /**
   * Returns true after a wait in state 0 and false after any other state, including state 1 once
   * its work is done.
   */
  private boolean processState() {
    switch (this.state) {
    case 0: {
      try {
        synchronized (this.worker) {
          // A state requested before this thread got here is not waited past.
          if (this.state == 0) {
            this.worker.wait();
          }
        }

      } catch (Exception e) {
      }

      return (true);
    }

    // The account restore and both resource steps catch their own exceptions, so a failure in one
    // of them does not stop the panel from being added.
    case 1: {
      this.clearCommands();
      RmsCache cache = RmsCache.getInstance();
      try {
        if (cache.exists("qk/account")) {
          // The record holds four UTF strings: username, password, phone model and SMS number. A
          // shorter record throws before any property is set.
          byte[] buf = (byte[]) cache.load("qk/account");
          ByteArrayInputStream bais = new ByteArrayInputStream(buf);
          DataInputStream dis = new DataInputStream(bais);
          String username = null;
          String password = null;
          String phoneModel = null;
          String smsNumber = null;
          username = dis.readUTF();
          password = dis.readUTF();
          phoneModel = dis.readUTF();
          smsNumber = dis.readUTF();
          GameMidlet.putProperty("lannetra-username", username);
          GameMidlet.putProperty("lannetra-password", password);
          GameMidlet.putProperty("qk-phonemodel", phoneModel);
          GameMidlet.putProperty("qk-smsnumber", smsNumber);
          // The saved network mode is applied to the connection manager only when an account
          // record exists.
          byte nettype = NetworkUtils.loadNetMode();
          HttpConnectionManager.getInstance().setState(nettype, false);
        } 
      } catch (Exception ex) {
      }

      this.getLayers().clearWidgets();

      this.menu = new UiPanel(this.getLayers(), -2, this
          .getBoundsHeight() * 3 / 4);
      UiView view = null;


      String url = "http://localhost/xmlui.ksp";
      ResourceLoader loader = new ResourceLoader(url);
      try {
        boolean ok = loader.load(url);
        System.out.println("resource load from server ok." + ok);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // The parser runs even when load failed or returned false. A missing manifest then surfaces
      // as an AppException and menu.view is left unset.
      UiResourceParser parser = new UiResourceParser(loader);
      try {
        StyleRegistry registry = parser.loadManifest();
        view = registry.findKsp("test_ui.xml");
        this.menu.view = view;
        if (view instanceof ChildContainer) {
          ( (ChildContainer) view).positioned = this.menu;
        }
      }
      catch (AppException e) {
        e.printStackTrace();
      }
      this.menu.addCommand(this.refreshButton);
      this.menu.addCommand(this.exitButton);
      this.menu.setInputListener(this);
      this.getLayers().addWidget(this.menu);
      this.progress.clearPanel();
      break;
    }

    // NOTICE open new state here, see example in case 1:
    }

    return (false);
  }

  /**
   * Null views are rejected, and every other view is accepted with no further action.
   */
  public final boolean perform(UiView c) {
    if (c == null) {
      return false;
    }
    return true;
  }

  public final boolean handlePointer(Marker m) {
    return false;
  }
  
  public final void onInit() {
    this.username = null;
    this.password = null;
    this.exitButton = null;
    this.running = false;

    this.host.finish();
  }

  /**
   * Commands are matched by identity against the two buttons, and other items are ignored.
   */
  public final void onResult(MenuItemHolder value) {                        
    if (value.item == this.exitButton) {
      GameMidlet.exit();
    } else if (value.item == this.refreshButton) {
      this.setState(1);
    }

  }

  private SoftKeyCommand      refreshButton;
  private SoftKeyCommand      exitButton;
  /**
   * 0 means the worker waits and 1 means the screen is being built. It is written by the UI thread
   * and read by the worker.
   */
  private int           state;
  private String        username;
  private String        password;
  private DialogBuilder progress;
  private Thread        worker;
  private boolean       running;
  private UiPanel          menu;
  private final TestScreenViewer host;

}
