/*
 * Runs the platform's login screen as a small state machine on a background thread. The states
 * build the login, registration, password-recovery and network-setting forms, and perform the
 * register, login, guest and SMS-recovery requests. Button actions arrive in test(Item, int) and
 * soft-key results in onResult; both only call requestState, which stores the new state and wakes
 * the worker, so network calls stay off the caller's thread. The thread object doubles as the
 * monitor guarding state. The current form is painted and fed keys and pointers through
 * currentForm. A successful login saves the credentials to the record store and queues the
 * follow-on tasks in state 8.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor registers this object as its own change, input and container listener. Every
 * button and dialog also gets this object as its callback, so all events come back here; the two
 * test overloads serve keys and button actions respectively.
 */
final class LoginFormScreen extends Component implements FilterCheck, ContainerListener, ResultCallback, Predicate, Runnable {
    private final PlatformViewer owner;
    /**
     * Cleared by any button action, a cancel and the end of some states; set after most other
     * soft-key results. A successful login moves on to state 8 only while busy is false, so a soft
     * key pressed during the request, such as back, stops that hand-off.
     */
    private boolean busy = false;
    // ===== 命令 =====
    private SoftKeyCommand exitCommand = new SoftKeyCommand("退出", (byte) 1);

    /**
     * Three commands share one label but are told apart by identity in onResult. menuBackCommand
     * only clears the dialog and keeps the form, backCommand rebuilds the login form (state 1),
     * and cancelCommand clears the panel and resets busy.
     */
    private SoftKeyCommand menuBackCommand = new SoftKeyCommand("返回", (byte) 1);
    private SoftKeyCommand backCommand = new SoftKeyCommand("返回", (byte) 1);
    private SoftKeyCommand helpCommand = new SoftKeyCommand("帮助", (byte) 0);
    private SoftKeyCommand aboutCommand = new SoftKeyCommand("关于", (byte) 0);

    private SoftKeyCommand confirmCommand = new SoftKeyCommand("确定", (byte) 0);
    /**
     * Has the same label as confirmCommand but is a separate object. After a network choice it
     * returns to the login form, while confirmCommand on the exit prompt quits the application.
     */
    private SoftKeyCommand saveCommand = new SoftKeyCommand("确定", (byte) 0);
    private SoftKeyCommand cancelCommand = new SoftKeyCommand("返回", (byte) 1);

    /**
     * Opens the network-setting form (state 10). It is added only while the login form is shown.
     */
    private SoftKeyCommand networkCommand = new SoftKeyCommand("网络设置", (byte) 0);


    // ===== 状态 =====
    private int state = 0;

    // ===== 菜单列表 =====
    private ScrollablePanel currentForm = null;
    /**
     * Widgets of the current form. Each form state replaces the ones it uses, and test(Item, int)
     * compares a clicked item against these references to pick the next state.
     */
    private TextField accountField = null;
    private TextField passwordField = null;
    private TextField recoverAccountField = null;
    private ButtonItem loginButton = null;
    private ButtonItem registerButton = null;
    private ButtonItem guestButton = null;
    private ButtonItem forgotButton = null;
    private ButtonItem submitButton = null;
    private ButtonItem createAccountButton = null;
    private ButtonItem wapNetButton = null;
    private ButtonItem netNetButton = null;
    private ButtonItem wifiButton = null;
    private ButtonItem autoNetButton = null;

    // ===== 图像资源 =====
    private Image buttonBackground = null;
    /**
     * Buttons use this image as their base and disabled look, and buttonBackground as their
     * pressed look.
     */
    private Image focusedButtonBackground = null;

    private Image loginImage = null;
    private Image registerImage = null;
    private Image forgotImage = null;
    private Image okImage = null;
    private Image guestImage = null;

    // 暂存用户输入信息
    private String savedAccount = null;
    /**
     * Together with savedAccount, holds the last validated or guest-issued credentials, so
     * rebuilding the login form refills them. Only when both are non-null is the record store
     * skipped.
     */
    private String savedPassword = null;

    // ===== UI 组件 =====
    private DialogBuilder alert;
    /**
     * The worker that runs processState. It is also the lock for state, so requestState and the
     * waits in run and processState all synchronize on the same object.
     */
    private Thread thread;
    /**
     * Loop flag for run. It is cleared in onInit, which lets the loop end after its current pass.
     */
    private boolean running;

    /**
     * Loads the button images, registers the listeners, shows a progress dialog, starts the worker
     * and only then requests state 1. The worker may reach its first wait either before or after
     * requestState(1); the state check before that wait covers the case where the request came
     * first.
     */
    public LoginFormScreen(PlatformViewer owner) {
        this.owner = owner;

        buttonBackground = UiUtil.loadImage("/res/login/bt_bg");
        focusedButtonBackground = UiUtil.loadImage("/res/login/f_bt_bg");

        loginImage = UiUtil.loadImage("/res/login/login");
        registerImage = UiUtil.loadImage("/res/login/register");
        forgotImage = UiUtil.loadImage("/res/login/findpass");
        guestImage = UiUtil.loadImage("/res/login/guest");
        okImage = UiUtil.loadImage("/res/login/ok");

        this.setChangeListener(this);
        setInputListener(this);
        this.setContainerListener(this);

        this.addCommand(exitCommand);

        // alert works on this screen's layers. The clearWidgets calls in the form states and in
        // the menuBackCommand branch act on those same layers.
        this.alert = new DialogBuilder(this.getLayers());
        // This progress dialog stays up while state 1 builds the login form, which then clears the
        // layer widgets.
        this.alert.showProgress(250, null, null);

        this.running = true;
        thread = new Thread(this);
        thread.start();
        this.requestState(1);
    }

    // ===== 核心绘制 =====
    protected final void onPaint(Graphics graphics) {
        // A failure drawing the top bar is swallowed so the form below still paints.
        try {
            UiUtil.drawTopBar(graphics, getBoundsWidth() , getBoundsHeight());
        } catch (Exception e) {
        }

        try {
            if (this.currentForm != null) {
                this.currentForm.getPosition();
                // The panel background is the form's rectangle grown by 10 on every side. Example:
                // a form at (20,20) sized 200 by 280 gives a background at (10,10) sized 220 by
                // 300.
                Rect bg = new Rect();
                bg.x = this.currentForm.x;
                bg.y = this.currentForm.y;
                bg.width = this.currentForm.width;
                bg.height = this.currentForm.height;
                bg.x -= 10;
                bg.y -= 10;
                bg.width += 20;
                bg.height += 20;

                // A background as wide or tall as the screen is shrunk to the screen size minus 10
                // and pinned near the edge. Example: width 260 on a 240-wide screen becomes 230 at
                // x 2.
                if (bg.width >= this.getBoundsWidth()) {
                    bg.width = this.getBoundsWidth() - 10;
                    bg.x = 2;
                }

                if (bg.height >= this.getBoundsHeight()) {
                    bg.height = this.getBoundsHeight() - 10;
                    bg.y = 5;
                }

                // A background pushed to or past the left or top edge is centred instead. Example:
                // x -5 with width 120 on a 240-wide screen becomes x 60.
                if (bg.x <= 0) {
                    bg.x = (this.getBoundsWidth() - bg.width) >> 1;
                }

                if (bg.y <= 0) {
                    bg.y = (this.getBoundsHeight() - bg.height) >> 1;
                }

                UiUtil.drawPanelDark(
                        graphics,
                        bg.x,
                        bg.y,
                        bg.width,
                        bg.height);
                // The origin is reset on every frame just before the form paints.
                this.currentForm.setOrigin(10, 0);
                this.currentForm.paint(graphics);
            }
        } catch (Exception e) {
        }
    }

    // ===== 输入 =====
    public final boolean test(Point item) {
        // Keys go to the form. With no form, a key is reported as handled, whereas handlePointer
        // below reports a pointer event as unhandled.
        if (this.currentForm != null) {
            return this.currentForm.handleKey(item);
        }
        return true;
    }

    public final boolean handlePointer(Marker event) {
        if (this.currentForm != null) {
            return this.currentForm.handlePointer(event);
        }
        return false;
    }

    // ===== 状态 =====
    void requestState(int state) {
        // Storing and notifying under the thread lock pairs with the wait in state 0. A request
        // made while another state is running just overwrites state and is picked up on the next
        // pass.
        synchronized (thread) {
            this.state = state;
            thread.notify();
        }
    }

    /**
     * processState returns true to keep the current state for the next pass, either after waking
     * from the idle wait or after state 8 was requested. It returns false once the state is done,
     * so the state can fall back to idle.
     */
    public final void run() {
        while (running) {
            // Snapshot of the state this pass handles, compared afterwards to detect a newer
            // request.
            int handled = state;
            if (!processState()) {
                synchronized (thread) {
                    // A state requested while this one ran is kept for the next pass. (handled is 0
                    // only when the request came just before the switch read it: that one ran.)
                    if (state == handled || handled == 0) state = 0;
                }
            }
        }
    }

    /**
     * Shared styling for the login and registration fields; the recovery field repeats this
     * styling by hand.
     */
    private static TextField createTextField(int width, int height) {
        TextField tf = new TextField(width, height);
        tf.setBackgroundColor(540543);
        tf.setBorderColor(1365005);
        tf.setFocused(true);
        tf.setVisible(true);
        tf.setStyled(true);
        return tf;
    }

    private static LabelComponent createLabel(int width) {
        LabelComponent label = new LabelComponent(width);
        label.setShadowText(true);
        return label;
    }

    // ===== 显示窗体 =====
    private boolean processState() {
        // Forms get the screen size minus 40 in each direction. Example: 200 by 280 on a 240 by
        // 320 screen.
        int w = getBoundsWidth() - 40;
        int h = getBoundsHeight() - 40;
        switch (state) {
            case 0:
                try {
                    synchronized (thread) {
                        // A state requested before this thread got here is not waited past.
                        if (state == 0) thread.wait();
                    }
                } catch (Exception e) {
                }
                return true;
            // Builds the login form with the exit, network, help and about soft keys. The
            // credentials come from the saved fields first, then from the stored record.
            case 1: {
                busy = false;
                clearCommands();
                this.addCommand(exitCommand);
                this.addCommand(networkCommand);
                this.addCommand(helpCommand);
                this.addCommand(aboutCommand);
                // 尝试读取已保存的账号
                String account = savedAccount;
                String password = savedPassword;
                boolean hasStoredAccount = false;

                RmsCache rmsCache = RmsCache.getInstance();
                // The record holds four UTF strings: account, password, phone model and SMS
                // number. The success path in states 6, 7 and 9 writes them in that same order, so
                // the reads and the write must change together.
                if (account == null || password == null) {
                    try {
                        String key = "qk/account";
                        // hasStoredAccount reflects only the exists check. Even if loading the
                        // record then throws, focus still starts on the login button.
                        if ((hasStoredAccount = rmsCache.exists(key))) {
                            byte[] bytes = rmsCache.load(key);
                            ByteArrayInputStream bais = new ByteArrayInputStream(
                                    bytes);
                            DataInputStream dis = new DataInputStream(bais);
                            account = dis.readUTF();
                            password = dis.readUTF();
                            String phonemodel = dis.readUTF();
                            String smsnumber = dis.readUTF();

                            GameMidlet.putProperty("lannetra-username", account);
                            GameMidlet.putProperty("lannetra-password", password);
                            GameMidlet.putProperty("qk-phonemodel", phonemodel);
                            GameMidlet.putProperty("qk-smsnumber", smsnumber);
                            byte state = NetworkUtils.loadNetMode();
                            HttpConnectionManager.getInstance().setState(
                                    state, false);
                        }
                    } catch (Exception e) {
                    }
                }
                // Empty strings stand in for missing credentials so the text fields always get
                // text.
                if (account == null) {
                    account = "";
                }

                if (password == null) {
                    password = "";
                }
                currentForm = new ScrollablePanel(this.getLayers(), w, h, 1);
                currentForm.setPaintBackground(false);
                int width = currentForm.getClipWidth();
                int adjacentWidth = width - 4;
                int fontHeight = Fonts.smallFont.getHeight();

                LabelComponent accountLabel = createLabel(width);
                accountLabel.setText("帐号:");
                accountLabel.setForegroundColor(0xffffff);

                accountField = createTextField(adjacentWidth, fontHeight);
                accountField.setText(account);

                LabelComponent passwordLabel = createLabel(width);
                passwordLabel.setText("密码:");
                passwordLabel.setForegroundColor(0xFFFFFF);

                passwordField = createTextField(adjacentWidth, fontHeight);
                passwordField.setText(password);
                passwordField.setPassword(true);

                loginButton = new ButtonItem(focusedButtonBackground);
                loginButton.setImage(loginImage);
                loginButton.setFocusedImage(loginImage);
                loginButton.setPressedImage(buttonBackground);
                loginButton.setDisabledImage(focusedButtonBackground);
                loginButton.setActionListener(this);

                guestButton = new ButtonItem(focusedButtonBackground);
                guestButton.setImage(guestImage);
                guestButton.setFocusedImage(guestImage);
                guestButton.setPressedImage(buttonBackground);
                guestButton.setDisabledImage(focusedButtonBackground);
                guestButton.setActionListener(this);

                registerButton = new ButtonItem(focusedButtonBackground);
                registerButton.setImage(registerImage);
                registerButton.setFocusedImage(registerImage);
                registerButton.setPressedImage(buttonBackground);
                registerButton.setDisabledImage(focusedButtonBackground);
                registerButton.setActionListener(this);

                forgotButton = new ButtonItem(focusedButtonBackground);
                forgotButton.setImage(forgotImage);
                forgotButton.setFocusedImage(forgotImage);
                forgotButton.setPressedImage(buttonBackground);
                forgotButton.setDisabledImage(focusedButtonBackground);
                forgotButton.setActionListener(this);

                VerticalLayout layout = new VerticalLayout(currentForm
                        .getClipWidth());
                layout.setVGap(5);
                currentForm.setLayout(layout);
                currentForm.addItem(accountLabel);
                currentForm.addItem(accountField);
                currentForm.addItem(passwordLabel);
                currentForm.addItem(passwordField);
                currentForm.addItem(loginButton);
                currentForm.addItem(guestButton);
                currentForm.addItem(registerButton);
                currentForm.addItem(forgotButton);
                currentForm.setContentAnchor(3);
                currentForm.updateLayout();
                // With stored credentials, focus goes straight to the login button; otherwise it
                // goes to the first focusable item.
                if (hasStoredAccount) {
                    currentForm
                            .setFocusIndex(currentForm
                                    .indexOfItem(loginButton));
                } else {
                    currentForm.focusNext();
                }

                // Runs after the form is complete, so the progress dialog stays visible while the
                // form is built.
                this.getLayers().clearWidgets();
            }
            break;

            // Registration form with empty fields and only the back soft key. Its OK button
            // requests state 6.
            case 2: {
                // 注册表单
                clearCommands();
                this.addCommand(backCommand);

                String account = "";
                String password = "";

                this.getLayers().clearWidgets();

                currentForm =
                        new ScrollablePanel(this.getLayers(), w, h, 1);

                currentForm.setPaintBackground(false);

                int width = currentForm.getClipWidth();
                int adjacentWidth = width - 4;
                int fontHeight = Fonts.smallFont.getHeight();

                LabelComponent headerLabel = createLabel(width);
                headerLabel.setText("马上注册，享受快乐");
                headerLabel.setForegroundColor(0xFFFFFF);
                headerLabel.setLocked(false);

                LabelComponent accountTipLabel = createLabel(width);
                accountTipLabel.setText("请输入帐号:(仅允许4-16个英文字母或数字)");
                accountTipLabel.setForegroundColor(0xFFFFFF);
                accountTipLabel.setLocked(false);

                accountField = createTextField(adjacentWidth, fontHeight);
                accountField.setText(account);

                LabelComponent passwordTipLabel = createLabel(width);
                passwordTipLabel.setText("请输入密码:(仅允许4-16个英文字母或数字)");
                passwordTipLabel.setForegroundColor(0xFFFFFF);
                passwordTipLabel.setLocked(false);

                passwordField = createTextField(adjacentWidth, fontHeight);
                passwordField.setText(password);

                createAccountButton = new ButtonItem(focusedButtonBackground);
                createAccountButton.setImage(okImage);
                createAccountButton.setFocusedImage(okImage);
                createAccountButton.setPressedImage(buttonBackground);
                createAccountButton.setDisabledImage(focusedButtonBackground);
                createAccountButton.setActionListener(this);

                VerticalLayout layout = new VerticalLayout(currentForm.getClipWidth());
                layout.setVGap(5);
                currentForm.setLayout(layout);
                currentForm.addItem(headerLabel);
                currentForm.addItem(accountTipLabel);
                currentForm.addItem(accountField);
                currentForm.addItem(passwordTipLabel);
                currentForm.addItem(passwordField);
                currentForm.addItem(createAccountButton);
                currentForm.updateLayout();
                currentForm.focusNext();
            }
            break;

            // Password-recovery form. Its OK button requests state 5, and busy is cleared once the
            // form is built.
            case 4: {
                // 找回密码表单
                clearCommands();
                this.addCommand(backCommand);

                this.getLayers().clearWidgets();
                currentForm =
                        new ScrollablePanel(this.getLayers(), w, h, 1);

                currentForm.setPaintBackground(false);
                int width = currentForm.getClipWidth();
                int adjacentWidth = width - 4;
                int fontHeight = Fonts.smallFont.getHeight();

                LabelComponent headerLabel = createLabel(width);
                headerLabel
                        .setText("如果您忘了用户和密码，可以通过手机短信取回！");
                headerLabel.setForegroundColor(0xFFFFFF);
                headerLabel.setLocked(false);

                LabelComponent recoverTipLabel = createLabel(width);
                recoverTipLabel.setText("请输入您的帐号：");
                recoverTipLabel.setForegroundColor(0xFFFFFF);
                recoverTipLabel.setLocked(false);

                recoverAccountField =
                        new TextField(adjacentWidth, fontHeight, 18, 0);
                recoverAccountField.setBackgroundColor(540543);
                recoverAccountField.setBorderColor(1365005);
                recoverAccountField.setFocused(true);
                recoverAccountField.setVisible(true);
                recoverAccountField.setStyled(true);

                submitButton = new ButtonItem(focusedButtonBackground);
                submitButton.setImage(okImage);
                submitButton.setFocusedImage(okImage);
                submitButton.setPressedImage(buttonBackground);
                submitButton.setDisabledImage(focusedButtonBackground);
                submitButton.setActionListener(this);
                submitButton.setActionListener(this);

                VerticalLayout layout = new VerticalLayout(currentForm.getClipWidth());
                layout.setVGap(5);
                currentForm.setLayout(layout);
                currentForm.addItem(headerLabel);
                currentForm.addItem(recoverTipLabel);
                currentForm.addItem(recoverAccountField);
                currentForm.addItem(submitButton);
                currentForm.updateLayout();
                currentForm.focusNext();

                busy = false;
            }
            break;

            // First asks the server for the SMS number. On result 1 the number is stored as the
            // qk-smsnumber property; otherwise the URL-decoded qk-error text is shown. The client
            // is reset in either case.
            case 5:
                LoginClient client = new LoginClient();
                try {
                    int code = client.fetchSmsNumber();
                    client.getResponseHeader("qk-error");

                    if (code == 1) {
                        String smsNumber = client.getResponseHeader("qk-smsnumber");

                        GameMidlet.putProperty("qk-smsnumber", smsNumber);
                    } else {
                        String errorMessage = client.getResponseHeader("qk-error");
                        errorMessage = UrlDecoder.decodeWithCharset(errorMessage, "utf-8");
                        alert.showMessage(errorMessage, backCommand, this);
                    }
                } catch (Exception e) {
                } finally {
                    client.reset();
                }

                // This part runs even when the fetch failed. The SMS then goes to whatever
                // qk-smsnumber already held.
                String recoverAccount = recoverAccountField.getText();

                // A blank or whitespace-only account stops here with a message. menuBackCommand
                // keeps the form so the user can retry.
                if (recoverAccount == null || recoverAccount.trim().length() == 0) {
                    alert.showMessage("帐号不能为空。", menuBackCommand, this);
                    break;
                }

                String smsPort = GameMidlet.getProperty("qk-smsnumber");
                // The recovery text is the account prefixed with pw-. Failures to send or close
                // the SMS are swallowed.
                String smsText = "pw-" + recoverAccount;

                try {
                    SmsSender sender = new SmsSender(smsPort);
                    sender.sendNow(smsText);
                    sender.close();
                } catch (Exception e) {
                }
                break;
            // Network-setting form: one text button per connection mode, each reporting clicks to
            // test(Item, int).
            case 10: {
                // network setting
                currentForm =
                        new ScrollablePanel(this.getLayers(), w, h, 1);
                currentForm.setPaintBackground(false);
                int width = currentForm.getClipWidth();

                LabelComponent headerLabel2 = createLabel(width);
                headerLabel2.setText("请选择手机上网的方式");
                headerLabel2.setForegroundColor(0xFFFFFF);
                headerLabel2.setPadding(0);

                autoNetButton = new ButtonItem(width, "●  自动检测");
                wapNetButton = new ButtonItem(width, "●  CMWap / UniWap");
                netNetButton = new ButtonItem(width, "●  CMNet / UniNet");
                wifiButton = new ButtonItem(width, "●  Wi-Fi");


                autoNetButton.setBorderColor(0xff);
                autoNetButton.setForegroundColor(0xFFFFFF);
                autoNetButton.setEnabled(true);


                wapNetButton.setBorderColor(0xff);
                wapNetButton.setForegroundColor(0xFFFFFF);
                wapNetButton.setEnabled(true);


                netNetButton.setBorderColor(0xff);
                netNetButton.setForegroundColor(0xFFFFFF);
                netNetButton.setEnabled(true);


                wifiButton.setBorderColor(0xff);
                wifiButton.setForegroundColor(0xFFFFFF);
                wifiButton.setEnabled(true);


                autoNetButton.setActionListener(this);
                wapNetButton.setActionListener(this);
                netNetButton.setActionListener(this);
                wifiButton.setActionListener(this);

                VerticalLayout layout = new VerticalLayout(currentForm.getClipWidth());
                layout.setVGap(5);
                currentForm.setLayout(layout);
                currentForm.addItem(headerLabel2);

                currentForm.addItem(autoNetButton);
                currentForm.addItem(wapNetButton);
                currentForm.addItem(netNetButton);
                currentForm.addItem(wifiButton);

                currentForm.updateLayout();
                currentForm.focusNext();
                clearCommands();
                this.addCommand(backCommand);

                byte netState = HttpConnectionManager.getInstance()
                        .getState();

                // Preselects a button from the current mode. 11, the value the CMNet button
                // stores, and 1 both select the CMNet button; 12 selects Wi-Fi; any other mode
                // keeps the focus that focusNext gave.
                if ((netState) == 11 || (netState) == 1) {
                    currentForm.setFocusIndex(currentForm
                            .indexOfItem(netNetButton));
                } else if (netState == 12) {
                    currentForm.setFocusIndex(currentForm
                            .indexOfItem(wifiButton));
                }


                this.getLayers().clearWidgets();
            }

            break;

            // Register (6), login (7) and guest (9) share validation and response handling. The
            // branches inside the try read state again to tell them apart.
            case 6:
            case 7:
            case 9: {
                String account = this.accountField.getText();
                String password = this.passwordField.getText();

                // Only null is rejected here. Guest logins skip the length checks below, so blank
                // fields pass for state 9.
                if (account == null) {
                    alert.showMessage("帐号不能为空。", menuBackCommand, this);
                    break;
                }

                if (password == null) {
                    alert.showMessage("密码不能为空。", menuBackCommand, this);
                    break;
                }


                String account2 = account.trim();
                String password2 = password.trim();

                if (state != 9) {
                    // Lengths are checked after trimming: accounts need 4 to 16 characters,
                    // passwords 4 to 12, both bounds inclusive. Example: " ab1 " trims to 3
                    // characters and is rejected.
                    if (account2.length() < 4 || account2.length() > 16) {
                        alert.showMessage("帐号只能使用4-16位字母和数字的组合",
                                menuBackCommand, this);
                        break;
                    }
                    if (password2.length() < 4 || password2.length() > 12) {
                        alert.showMessage("密码只能使用4-12位字母和数字的组合",
                                menuBackCommand, this);
                        break;
                    }

                    // The validated values are kept even if the request later fails, so returning
                    // to state 1 refills them.
                    savedAccount = account2;
                    savedPassword = password2;

                    GameMidlet.putProperty("qk-name", account2);

                }

                LoginClient loginClient = new LoginClient();
                // The progress dialog carries backCommand. Pressing it during the request returns
                // to state 1 and sets busy, which then blocks the move to state 8 below.
                alert.showProgress(250, backCommand, this);
                try {

                    int resultCode = 0;
                    if (this.state == 6) {
                        resultCode = loginClient.register(account2,
                                password2);
                    } else if (this.state == 7) {
                        resultCode = loginClient.login(account2,
                                password2);
                    } else if (this.state == 9) {
                        // 注册游客
                        resultCode = loginClient.loginAsGuest();
                    }
                    // Result 1 means success, 2 means a server error that carries qk-error text,
                    // and any other value is shown as a network failure with its code.
                    if (resultCode == 1) {
                        String smsnumber = loginClient
                                .getResponseHeader("qk-smsnumber");

                        String phonemodel = GameMidlet.instance
                                .getAppProperty("qk-phonemodel");
                        loginClient.getResponseHeader("qk-platformver");
                        String tpua = loginClient.getResponseHeader("qk-tpuaurl");
                        String expireDate = loginClient
                                .getResponseHeader("qk-expiredate");
                        String prePay = loginClient
                                .getResponseHeader("qk-prepay");

                        String hallUrl = loginClient.getResponseHeader("qk-index");


                        // The UA URL arrives URL-encoded and is stored decoded.
                        if (tpua != null) {
                            tpua = UrlDecoder.decode(tpua);
                            GameMidlet.putProperty("qk-tpuaurl", tpua);
                        }


                        if (expireDate != null) {
                            GameMidlet.putProperty("qk-expiredate", expireDate);
                        }

                        // qk-prepay is removed when the header is absent, so a value left from an
                        // earlier login cannot start the prepay task in state 8.
                        if (prePay != null) {
                            GameMidlet.putProperty("qk-prepay", prePay);
                        } else {
                            GameMidlet.removeProperty("qk-prepay");
                        }

                        // A guest's account and password come from the response headers. If either
                        // is blank, a message is shown and nothing is saved.
                        if (this.state == 9) {
                            account2 = loginClient
                                    .getResponseHeader("qk-name");
                            password2 = loginClient
                                    .getResponseHeader("qk-pwd");

                            if (account2 == null
                                    || account2.trim().length() == 0
                                    || password2 == null
                                    || password2.trim().length() == 0) {
                                String msg = "[" + resultCode + "]"
                                        + "服务器没有返回临时账户信息。";

                                alert.showMessage(msg, backCommand, this);
                                break;
                            }

                            savedAccount = account2;
                            savedPassword = password2;

                            this.accountField.setText(account2);
                            this.passwordField.setText(password2);

                        }

                        GameMidlet.putProperty("qk-name", account2);

                        // A missing SMS number or phone model throws into the outer catch, which
                        // shows the error; the record is then not written.
                        if (smsnumber == null) {
                            throw new ScriptException("Missing sms phone info in header");
                        }

                        if (phonemodel == null) {
                            throw new ScriptException("Missing phone model info in JAD");
                        }
                        GameMidlet.putProperty("qk-phonemodel", phonemodel);
                        GameMidlet.putProperty("qk-smsnumber", smsnumber);
                        GameMidlet.putProperty("qk-expiredate", expireDate);

                        // A hall URL goes both into the cached hall entry and into the qk-index
                        // property.
                        if (hallUrl != null) {
                            CacheEntry hallEntry = ResourceCache
                                    .getInstance().get("hall");
                            hallEntry.put("url", hallUrl);
                            ResourceCache.getInstance().put(hallEntry);
                            GameMidlet.putProperty("qk-index", hallUrl);
                        }

                        // Written in the same four-string order that state 1 reads back.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeUTF(account2);
                        dos.writeUTF(password2);
                        dos.writeUTF(phonemodel);
                        dos.writeUTF(smsnumber);
                        byte[] accountBytes = baos.toByteArray();
                        RmsCache.getInstance().save("qk/account", accountBytes,
                                "1");

                        try {
                            String upgrade = loginClient.getResponseHeader("qk-upgrade");
                            // 检查是否需要升级平台
                            // 0 不升级
                            // 1 升级，可忽略
                            // 其它 升级，不可忽略
                            if (!"0".equals(upgrade)) {
                                String url = loginClient
                                        .getResponseHeader("qk-upgradeurl");
                                String message = loginClient
                                        .getResponseHeader("qk-upgradeinfo");
                                if (message == null
                                        || message.trim().length() == 0) {
                                    message = "平台有新版本推出，请更新到最新版本";
                                } else {
                                    message = UrlDecoder.decode(message);
                                }

                                SoftKeyCommand ok = new SoftKeyCommand(
                                        "确定", (byte) 0);
                                SoftKeyCommand cancel = new SoftKeyCommand(
                                        "取消", (byte) 1);
                                ThreadListener upgradeCallback = new ThreadListener(
                                        this, ok, url, cancel);
                                // "1" offers OK and cancel; any other value offers OK only.
                                if ("1".equals(upgrade)) {
                                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                                    menu[0] = ok;
                                    menu[1] = cancel;
                                    alert.showMessageWithButtons(message, menu, upgradeCallback);
                                } else {
                                    alert.showMessage(message, ok, upgradeCallback);
                                }
                                // Returning false lets run reset the state to idle, so only the
                                // upgrade dialog's callback moves on from here.
                                return false;
                            }

                        } catch (Exception ee) {
                            String msg = "[" + resultCode + "]" + ee.toString();

                            alert.showMessage(msg, backCommand, this);
                        }

                        // requestState(8) followed by true keeps state 8 for the next pass instead
                        // of resetting to idle.
                        if (!busy) {
                            this.requestState(8);
                            return true;
                        }
                    } else if (resultCode == 2) {
                        String errorMessage = loginClient.getResponseHeader("qk-error");
                        errorMessage = UrlDecoder.decodeWithCharset(errorMessage, "utf-8");
                        // After a failed registration, cancelCommand just closes the message and
                        // leaves the registration form. The other states go back to the login
                        // form.
                        if (this.state == 6) {
                            alert.showMessage(errorMessage, cancelCommand, this);
                        } else {
                            alert.showMessage(errorMessage, backCommand, this);
                        }
                    } else {
                        String msg = "[" + resultCode + "]"
                                + "网络出错，请稍后重试，或检查网络设置是否正确。";

                        alert.showMessage(msg, backCommand, this);
                    }


                } catch (Exception e) {
                    String msg = "Registration/Login Error!" + e.toString();

                    alert.showMessage(msg, backCommand, this);
                } finally {
                    loginClient.reset();
                }
                // Reached only when no earlier break left the switch. The validation and
                // guest-header breaks skip this reset.
                busy = false;
            }
            break;

            // Queues the follow-on work: a UA update, a type 2 prepay task only when qk-prepay is
            // non-blank, the hall script activity with the index URL, and a type 2 keep-alive
            // task. initOnce is called last, after everything is queued.
            case 8:
                UaUpdater.updateFromServer();
                String prepay = GameMidlet.getProperty("qk-prepay");
                if(prepay!=null && prepay.trim().length() > 0) {
                    try {
                        Cacheable task = new Cacheable("prepay");
                        task.type = (byte) 2;
                        TaskRunner.getInstance().enqueue(task);
                    } catch (Exception e) {
                    }
                }
                Cacheable hallLoader = new Cacheable(
                        "hall",
                        new ScriptActivity().getClass());
                hallLoader.getParams().put("url", DownloadClient.getKspIndexUrl());
                TaskRunner.getInstance().enqueue(hallLoader);
                Cacheable keepAlive = new Cacheable(
                        "keepalive",
                        new SessionKeeper().getClass());
                keepAlive.type = (byte) 2;

                TaskRunner.getInstance().enqueue(keepAlive);
                this.initOnce();
                break;
        }
        return false;
    }

    /**
     * Button action callback. Code 4 maps the clicked button to the next state or saves a network
     * mode. It returns true for any code-4 action, even from an unknown sender, and false for a
     * null sender or any other code.
     */
    public final boolean test(Item sender, int code) {
        if (sender == null) {
            return false;
        }

        // 任何点击都会重置busy
        this.busy = false;

        if (code == 4) {
            if (sender == registerButton) {
                this.requestState(2);
            } else if (sender == loginButton) {
                this.requestState(7);
            } else if (sender == guestButton) {
                // 注册游客
                this.requestState(9);
            } else if (sender == forgotButton) {
                this.requestState(4);
            } else if (sender == submitButton) {
                this.requestState(5);
            } else if (sender == createAccountButton) {
                this.requestState(6);
            } else if (sender == wapNetButton) {
                // Each network button sets the connection mode and the qk-netmode property. It
                // then offers saveCommand, which goes back to the login form, and cancelCommand,
                // which stays on this form. If either call throws, a storage-full message is shown
                // with the same two buttons.
                try {
                    HttpConnectionManager.getInstance()
                            .setState(
                                    (byte) 10, true);

                    GameMidlet.putProperty("qk-netmode", "10");
                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请选择其它上网方式", menu, this);
                } catch (Exception e) {
                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("保存网络设置失败，可能是RMS已满。", menu, this);
                }

            } else if (sender == netNetButton) {
                try {
                    HttpConnectionManager.getInstance()
                            .setState(
                                    (byte) 11, true);
                    GameMidlet.putProperty("qk-netmode", "11");

                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请选择其它上网方式", menu, this);

                } catch (Exception e) {

                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("保存网络设置失败，可能是RMS已满。", menu, this);

                }
            } else if (sender == wifiButton) {
                try {

                    HttpConnectionManager.getInstance()
                            .setState(
                                    (byte) 11, true);
                    GameMidlet.putProperty("qk-netmode", "11");

                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请选择其它上网方式", menu, this);

                } catch (Exception e) {

                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("保存网络设置失败，可能是RMS已满。", menu, this);

                }

            } else if (sender == autoNetButton) {
                try {

                    // Mode 0 is automatic detection; this one uses its own wording in the saved
                    // message.
                    HttpConnectionManager.getInstance()
                            .setState(
                                    (byte) 0, true);
                    GameMidlet.putProperty("qk-netmode", "0");

                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请检查网络设置", menu, this);

                } catch (Exception e) {

                    SoftKeyCommand[] menu = new SoftKeyCommand[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("保存网络设置失败，可能是RMS已满。", menu, this);

                }
            }

            return true;
        }
        return false;
    }

    // 释放资源
    public final void onInit() {
        // Drops references so the images and widgets can be collected, stops the worker loop, then
        // tells owner to finish.
        this.currentForm = null;

        loginImage = null;
        registerImage = null;
        forgotImage = null;
        okImage = null;
        buttonBackground = null;
        focusedButtonBackground = null;

        savedAccount = null;
        savedPassword = null;

        this.currentForm = null;
        accountField = null;
        passwordField = null;
        recoverAccountField = null;
        loginButton = null;
        registerButton = null;
        forgotButton = null;
        submitButton = null;
        createAccountButton = null;

        exitCommand = null;
        menuBackCommand = null;
        backCommand = null;
        helpCommand = null;
        aboutCommand = null;
        confirmCommand = null;

        cancelCommand = null;

        this.running = false;

        owner.finish();
    }

    public final void onResult(MenuItemHolder result) {
        // Only pressed results act; any other result is ignored and leaves busy unchanged.
        if (result.isPressed()) {
            SoftKeyCommand command = result.item;
            if (command == exitCommand) {
                SoftKeyCommand[] menu = new SoftKeyCommand[2];
                menu[0] = confirmCommand;
                menu[1] = cancelCommand;
                alert.showMessageWithButtons("确定要退出吗？", menu, this);
            } else if (command == menuBackCommand) {
                // Dismisses the validation message and keeps the current form and its input.
                this.getLayers().clearWidgets();
            } else if (command == backCommand
                    || command == saveCommand) {
                this.requestState(1);
            } else if (command == helpCommand) {
                // Help and about both queue the same help script activity and differ only in its
                // type parameter. initOnce follows the enqueue.
                Cacheable cache = new Cacheable(
                        "help",
                        new ScriptActivity().getClass());
                cache.getParams().put("type", "help");
                TaskRunner.getInstance().enqueue(cache);
                this.initOnce();
            } else if (command == aboutCommand) {
                Cacheable cache = new Cacheable(
                        "help",
                        new ScriptActivity().getClass());
                cache.getParams().put("type", "about");
                TaskRunner.getInstance().enqueue(cache);

                this.initOnce();
            } else if (command == cancelCommand) {
                // The early return keeps busy false, unlike every other command, which marks busy
                // below.
                alert.clearPanel();
                this.busy = false;
                return;
            } else if (command == confirmCommand) {
                GameMidlet.exit();
            } else if (command == networkCommand) {
                this.requestState(10);
            }

            this.busy = true;
        }
    }
}
