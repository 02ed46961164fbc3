/*
 * Runs the startup sequence on a background thread. It seeds a bundled prepay script into
 * RmsCache, restores a saved account, and logs in with it or as a guest. It then shows an error or
 * upgrade dialog, falls back to the login screen, or starts the prepay task or the hall. onLoad
 * pushes a ResourceIndexOverlay and starts the thread, and run waits for dialogs to be set before
 * it goes past seeding. Login results are stored as GameMidlet properties and as a four-string
 * account record that the next run reads back. onStateChanged reacts to prepay task states, and
 * the static accessors let other classes in the package reach the carousel and the private steps.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class StartupState extends ViewNode implements Runnable {
    /**
     * Login mode. 9 is the default and logs in as a guest. run switches it to 7, which logs in
     * with stored credentials, once both a username and a password have been read.
     */
    private int mode = 9;
    ResourceIndexOverlay overlay;
    DialogBuilder dialogs;

    protected final void onLoad(PropertyBundle bundle) {
        super.onLoad(bundle);

        int screenWidth = GameMidlet.controller.getScreenWidth();
        // Only widths 176 to 239 keep the controller focusable during startup; onDestroy sets it
        // back to true.
        if (screenWidth >= 176 && screenWidth < 240) {
            GameMidlet.controller.setFilterEnabled(true);
        } else {
            GameMidlet.controller.setFilterEnabled(false);
        }
        // The overlay is pushed before the thread starts so it is on screen while run works.
        // goToLogin and the hall branch of startHallOrPrepay hide it.
        overlay = new ResourceIndexOverlay(this);
        GameMidlet.controller.pushScreen(overlay);
        new Thread(this).start();
    }

    protected final void onDestroy() {
        super.onDestroy();
        GameMidlet.controller.setFilterEnabled(true);
    }

    /**
     * Synchronized on this instance, so overlapping calls of run execute one after another.
     */
    public final synchronized void run() {
        String storedUsername = null;
        String storedPassword = null;
        try {
            RmsCache rmsCache = RmsCache.getInstance();
            // Seeds the bundled prepay script only when nothing is stored under this key, so later
            // runs keep the version already saved.
            if (!rmsCache.exists("ksp/down/prepay")) {
                // Stays "1" unless a line of the ini parses as an integer.
                String version = "1";
                try {
                    InputStream iniInputStream = getClass().getResourceAsStream("/lib/prepay.ini");
                    LineReader lineReader = new LineReader(iniInputStream);
                    String line;
                    // read lines until one parses as a number
                    do {
                        try {
                            line = lineReader.readLine();
                            if (line == null) break;
                            if (line != null) {
                                line = line.trim();
                                Integer.parseInt(line);
                                version = line;
                            }
                        } catch (NumberFormatException e) {
                            line = null;
                        }
                    } while (line == null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    InputStream kspInputStream = getClass().getResourceAsStream("/lib/prepay.ksp");
                    byte[] ksp = NetworkUtils.readFully(kspInputStream, 0, null);
                    rmsCache.save("ksp/down/prepay", ksp, version);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Polls every 100 ms until dialogs is assigned, because the error and upgrade branches
            // below use it.
            if (dialogs == null) {
                while (dialogs == null) {
                    Thread.sleep(100);
                }
            }

            rmsCache = RmsCache.getInstance();
            if (rmsCache.exists("qk/account")) {
                // The record holds four UTF strings in the same order the successful-login path
                // writes them: username, password, phone model, SMS number.
                byte[] accountData = rmsCache.load("qk/account");

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(accountData));
                storedUsername = dis.readUTF();
                storedPassword = dis.readUTF();
                String phoneModel = dis.readUTF();
                String smsNumber = dis.readUTF();

                GameMidlet.putProperty("lannetra-username", storedUsername);
                GameMidlet.putProperty("lannetra-password", storedPassword);
                GameMidlet.putProperty("qk-phonemodel", phoneModel);
                GameMidlet.putProperty("qk-smsnumber", smsNumber);
                byte netModeId = NetworkUtils.loadNetMode();
                // Restores the saved network mode in the connection manager before logging in.
                HttpConnectionManager.getInstance().setState(netModeId, false);
            }
        } catch (Exception e) {
        }

        // Failures above are swallowed. Unless both values were read, mode stays 9 and the login
        // below is a guest login.
        if (storedUsername != null && storedPassword != null) {
            mode = 7;
        }

        LoginClient loginClient = new LoginClient();
        boolean isLoginSuccess = false;
        try {
            loginClient.setFilter(this);
            int loginResultCode = 0;
            if (mode == 7) {
                loginResultCode = loginClient.login(storedUsername, storedPassword);
            }
            else if (mode == 9) {
                loginResultCode = loginClient.loginAsGuest();
            }
            loginClient.setFilter(null);
            // Result code 1 is the only success path. Any other code either shows the server's
            // response body or falls back to the login screen.
            if (loginResultCode == 1) {
                String smsNumber = loginClient.getResponseHeader("qk-smsnumber");
                String phoneModel = GameMidlet.instance.getAppProperty("qk-phonemodel");
                loginClient.getResponseHeader("qk-platformver");
                String tpuaurl = loginClient.getResponseHeader("qk-tpuaurl");
                String expireDate = loginClient.getResponseHeader("qk-expiredate");
                String prepay = loginClient.getResponseHeader("qk-prepay");
                String indexUrl = loginClient.getResponseHeader("qk-index");
                if (tpuaurl != null) {
                    GameMidlet.putProperty("qk-tpuaurl", UrlDecoder.decode(tpuaurl));
                }

                if (expireDate != null) {
                    GameMidlet.putProperty("qk-expiredate", expireDate);
                }

                // qk-prepay is removed when the header is absent, so a value from an earlier login
                // cannot start the prepay task in startHallOrPrepay.
                if (prepay != null) {
                    GameMidlet.putProperty("qk-prepay", prepay);
                } else {
                    GameMidlet.removeProperty("qk-prepay");
                }

                // A guest login takes its new credentials from the response. If either one is
                // blank, the user is sent to the login screen and nothing is saved.
                if (mode == 9) {
                    storedUsername = loginClient.getResponseHeader("qk-name");
                    storedPassword = loginClient.getResponseHeader("qk-pwd");
                    if (storedUsername == null || storedUsername.trim().length() == 0 || storedPassword == null || storedPassword.trim().length() == 0) {
                        goToLogin();
                        return;
                    }
                }

                GameMidlet.putProperty("qk-name", storedUsername);

                // These throws land in the outer catch, which opens the login screen. qk-name has
                // already been stored when they happen.
                if (smsNumber == null) {
                    throw new ScriptException("Missing sms phone info in header");
                }
                if (phoneModel == null) {
                    throw new ScriptException("Missing phone model info in JAD");
                }
                GameMidlet.putProperty("qk-phonemodel", phoneModel);
                GameMidlet.putProperty("qk-smsnumber", smsNumber);
                if (indexUrl != null) {
                    // Stores the index URL in the cached "hall" entry as well as in a property.
                    CacheEntry hallEntry = ResourceCache.getInstance().get("hall");
                    hallEntry.put("url", indexUrl);
                    ResourceCache.getInstance().put(hallEntry);
                    GameMidlet.putProperty("qk-index", indexUrl);
                }

                // Writes the account record in the order run reads it back, so the next start logs
                // in directly with mode 7.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(storedUsername);
                dos.writeUTF(storedPassword);
                dos.writeUTF(phoneModel);
                dos.writeUTF(smsNumber);
                byte[] accountBytes = bos.toByteArray();
                RmsCache.getInstance().save("qk/account", accountBytes, "1");
                // This is set before the upgrade check, but an upgrade dialog still returns early
                // and skips startHallOrPrepay; the dialog's callback takes over from there.
                isLoginSuccess = true;

                String upgradeFlag = loginClient.getResponseHeader("qk-upgrade");
                // Any value other than "0", including a missing header, shows an upgrade dialog.
                // "1" offers confirm and cancel; any other value offers only confirm. A blank info
                // header uses the built-in message instead.
                if (!"0".equals(upgradeFlag)) {
                    String upgradeUrl = loginClient.getResponseHeader("qk-upgradeurl");
                    String upgradeInfo = loginClient.getResponseHeader("qk-upgradeinfo");
                    String upgradeMessage;
                    if (upgradeInfo == null || upgradeInfo.trim().length() == 0) {
                        upgradeMessage = "平台有新版本推出，请更新到最新版本";
                    } else {
                        upgradeMessage = UrlDecoder.decode(upgradeInfo);
                    }
                    SoftKeyCommand confirmCmd = new SoftKeyCommand("确定", (byte) 0);
                    SoftKeyCommand cancelCmd = new SoftKeyCommand("取消", (byte) 1);
                    ResultCallback callback = new ItemClickListener(this, confirmCmd, upgradeUrl, cancelCmd);
                    GameMidlet.controller.setFilterEnabled(true);
                    if ("1".equals(upgradeFlag)) {
                        SoftKeyCommand[] options = new SoftKeyCommand[]{confirmCmd, cancelCmd};
                        dialogs.showMessageWithButtons(upgradeMessage, options, callback);
                    } else {
                        dialogs.showMessage(upgradeMessage, confirmCmd, callback);
                    }
                    return;
                }
            } else {
                // When there is a body, the server's text is shown with a single back command.
                // When there is none, the user goes straight to the login screen.
                int contentLength = (int) loginClient.getContentLength();
                if (contentLength > 0) {
                    InputStream stream = loginClient.openResponseStream();
                    if (stream != null) {
                        byte[] bytes = NetworkUtils.readFully(stream, contentLength, null);
                        SoftKeyCommand backCmd = new SoftKeyCommand("返回", (byte) 1);
                        SoftKeyCommand[] backOptions = new SoftKeyCommand[]{backCmd};
                        ResultCallback callback = new CloseListener(this, backCmd);

                        String text = new String(bytes);
                        String contentType = loginClient.getResponseHeader("Content-Type");
                        // Decodes with the charset named after "charset=". For example,
                        // "text/plain; charset=UTF-8" gives "UTF-8". Without it, the text decoded
                        // with the platform default above is kept.
                        if (contentType != null && contentType.indexOf("charset=") != -1) {
                            String charset = contentType.substring(contentType.indexOf("charset=") + "charset=".length());
                            text = new String(bytes, charset);
                        }
                        dialogs.showMessageWithButtons(text, backOptions, callback);
                    }
                } else {
                    goToLogin();
                }
            }
        } catch (Exception e) {
            // Any exception during login, including the missing-header throws above, falls back to
            // the login screen.
            goToLogin();
            return;
        } finally {
            // Runs on every path, including the early returns for blank guest credentials, the
            // upgrade dialog and the catch above.
            loginClient.reset();
        }

        if (isLoginSuccess) {
            startHallOrPrepay();
        }
    }

    /**
     * Hides the overlay and runs the login task for PlatformViewer. Any exception is ignored.
     */
    private void goToLogin() {
        try {
            overlay.hide();
            Cacheable loginTask = new Cacheable("login", new PlatformViewer().getClass());
            TaskRunner.getInstance().execute(loginTask);
        } catch (Exception e) {
        }
    }

    private void startHallOrPrepay() {
        try {
            // Any failure from the updater is ignored, so the choice below still happens.
            UaUpdater.updateFromServer();
        } catch (Exception e) {
        }

        try {
            String prepay = GameMidlet.getProperty("qk-prepay");
            // A non-blank qk-prepay starts the prepay script saved under ksp/down/prepay instead
            // of the hall. A first character of '0' makes it a background task with flags 1.
            // Anything else, such as "1", makes it a foreground task with flags 0.
            if (prepay != null && prepay.trim().length() > 0) {
                Cacheable prepayCacheable = new Cacheable("prepay");
                prepayCacheable.type = 2;
                String taskType = "foreground";
                int prepayType = 0;
                if (prepay.charAt(0) == '0') {
                    taskType = "background";
                    prepayCacheable.getParams().put("taskType", "background");
                    prepayType = 1;
                } else {
                    prepayCacheable.getParams().put("taskType", "foreground");
                }
                CacheEntry prepayCache = new CacheEntry();
                prepayCache.key = "prepay";
                prepayCache.className = new ScriptActivity().getClass().getName();
                prepayCache.put("url", "ksp/down/prepay");
                prepayCache.put("taskType", taskType);
                prepayCache.flags = (byte) prepayType;
                ResourceCache.getInstance().put(prepayCache);
                // Registers for the prepay task's state changes, which arrive at onStateChanged.
                // The early return below leaves the overlay on screen.
                TaskRunner.getInstance().addStateListener("prepay", this);
                TaskRunner.getInstance().enqueue(prepayCacheable);
                return;
            }
        } catch (Exception e) {
        }
        // Reached when there is no prepay value or when setting up prepay threw. It hides the
        // overlay and enqueues the hall and the keepalive session task.
        overlay.hide();
        try {
            Cacheable hallTask = new Cacheable("hall", new ScriptActivity().getClass());
            TaskRunner.getInstance().enqueue(hallTask);

            Cacheable sessionTask = new Cacheable("keepalive", new SessionKeeper().getClass());
            sessionTask.type = 0;
            TaskRunner.getInstance().enqueue(sessionTask);
        } catch (Exception e) {
        }
    }

    public final void previousItem() {
        // Selects the last action, index count - 1, whatever the current index is. With 4 actions,
        // that is 3.
        carousel.setActionIndex(carousel.getActionCount() - 1);
    }

    public final void nextItem() {
        // Advances and wraps around: with 4 actions and sequence index 3, (3 + 1) % 4 selects 0. A
        // count of 0 throws ArithmeticException.
        carousel.setActionIndex((carousel.getSequenceIndex() + 1) % carousel.getActionCount());
    }

    /**
     * State 2 with flags 0 starts a RefreshTask thread. States 9 and 10 stop listening and start a
     * ReconnectTask thread. Every other state is ignored, and null arguments throw
     * ScriptException.
     */
    public final void onStateChanged(ViewNode task, CacheEntry context) {
        if (task == null || context == null) {
            throw new ScriptException("onStateChanged config or task is null.");
        }
        switch (context.state) {
            default:
                return;
            case 2:
                // startHallOrPrepay gives the prepay entry flags 0 for a foreground task and 1 for
                // a background task.
                if (context.flags == 0) {
                    new Thread(new RefreshTask(this)).start();
                }
                return;
            case 9:
            case 10:
                try {
                    // Removed first so no further state changes reach this listener during the
                    // reconnect. A failure to remove is ignored.
                    TaskRunner.getInstance().removeStateListener(this);
                } catch (Exception e) {
                }
                new Thread(new ReconnectTask(this)).start();
        }
    }

    /**
     * These static accessors let other classes in the package set and read the private carousel
     * and run the private steps.
     */
    static SpriteX setCarousel(StartupState state, SpriteX carousel) {
        return state.carousel = carousel;
    }

    static SpriteX getCarousel(StartupState state) {
        return state.carousel;
    }

    static void startNext(StartupState state) {
        state.startHallOrPrepay();
    }

    static void goToLoginOf(StartupState state) {
        state.goToLogin();
    }

    static {
        Logger.getLogger("logo");
    }

    /**
     * Set through setCarousel. previousItem and nextItem use it without a null check.
     */
    private SpriteX carousel;
}
