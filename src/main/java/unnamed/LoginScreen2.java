package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class LoginScreen2 extends Component implements FilterCheck, ContainerListener, ResultCallback, Predicate, Runnable {
    private final PlatformViewer owner;
    private boolean busy = false;
    // ===== 命令 =====
    private Command2 exitCommand = new Command2("退出", (byte) 1);

    private Command2 menuBackCommand = new Command2("返回", (byte) 1);
    private Command2 backCommand = new Command2("返回", (byte) 1);
    private Command2 helpCommand = new Command2("帮助", (byte) 0);
    private Command2 aboutCommand = new Command2("关于", (byte) 0);

    private Command2 confirmCommand = new Command2("确定", (byte) 0);
    private Command2 saveCommand = new Command2("确定", (byte) 0);
    private Command2 cancelCommand = new Command2("返回", (byte) 1);

    private Command2 networkCommand = new Command2("网络设置", (byte) 0);


    // ===== 状态 =====
    private int state = 0;

    // ===== 菜单列表 =====
    private ScrollablePanel currentForm = null;
    private TextField accountField = null;
    private TextField passwordField = null;
    private TextField phoneField = null;
    private ButtonWidget2 loginButton = null;
    private ButtonWidget2 networkButton = null;
    private ButtonWidget2 registerButton = null;
    private ButtonWidget2 forgotButton = null;
    private ButtonWidget2 submitButton = null;
    private ButtonWidget2 createAccountButton = null;
    private ButtonWidget2 wapNetButton = null;
    private ButtonWidget2 netNetButton = null;
    private ButtonWidget2 wifiButton = null;
    private ButtonWidget2 autoNetButton = null;

    // ===== 图像资源 =====
    private Image buttonBackground = null;
    private Image focusedButtonBackground = null;

    private Image loginImage = null;
    private Image registerImage = null;
    private Image forgotImage = null;
    private Image okImage = null;
    private Image guestImage = null;

    // 暂存用户输入信息
    private String savedAccount = null;
    private String savedPassword = null;

    // ===== UI 组件 =====
    private DialogBuilder alert;
    private Thread thread;
    private boolean running;

    public LoginScreen2(PlatformViewer owner) {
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

        this.handleEvent(exitCommand);

        this.alert = new DialogBuilder(this.getLayers());
        this.alert.showProgress(250, null, null);

        this.running = true;
        thread = new Thread(this);
        thread.start();
        this.requestState(1);
    }

    // ===== 核心绘制 =====
    protected final void onPaint(Graphics graphics) {
        try {
            UiUtil.drawTopBar(graphics, getWidth2() , getHeight2());
        } catch (Exception e) {
        }

        try {
            if (this.currentForm != null) {
                this.currentForm.getPosition();
                Rect bg = new Rect();
                bg.x = this.currentForm.x;
                bg.y = this.currentForm.y;
                bg.width = this.currentForm.width;
                bg.height = this.currentForm.height;
                bg.x -= 10;
                bg.y -= 10;
                bg.width += 20;
                bg.height += 20;

                if (bg.width >= this.getWidth2()) {
                    bg.width = this.getWidth2() - 10;
                    bg.x = 2;
                }

                if (bg.height >= this.getHeight2()) {
                    bg.height = this.getHeight2() - 10;
                    bg.y = 5;
                }

                if (bg.x <= 0) {
                    bg.x = (this.getWidth2() - bg.width) >> 1;
                }

                if (bg.y <= 0) {
                    bg.y = (this.getHeight2() - bg.height) >> 1;
                }

                UiUtil.drawPanelDark(
                        graphics,
                        bg.x,
                        bg.y,
                        bg.width,
                        bg.height);
                this.currentForm.setOrigin(10, 0);
                this.currentForm.paint(graphics);
            }
        } catch (Exception e) {
        }
    }

    // ===== 输入 =====
    public final boolean test(Point item) {
        if (this.currentForm != null) {
            return this.currentForm.handleKey(item);
        }
        return true;
    }

    public final boolean handlePointer(Marker eve) {
        if (this.currentForm != null) {
            return this.currentForm.handlePointer(eve);
        }
        return false;
    }

    // ===== 状态 =====
    void requestState(int state) {
        synchronized (thread) {
            this.state = state;
            thread.notify();
        }
    }

    public final void run() {
        while (running) {
            int s = state;
            if (!processState()) {
                synchronized (thread) {
                    // A state requested while this one ran is kept for the next pass. (s is 0
                    // only when the request came just before the switch read it: that one ran.)
                    if (state == s || s == 0) state = 0;
                }
            }
        }
    }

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
        int w = getWidth2() - 40;
        int h = getHeight2() - 40;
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
            case 1: {
                busy = false;
                flushRoot();
                this.handleEvent(exitCommand);
                this.handleEvent(networkCommand);
                this.handleEvent(helpCommand);
                this.handleEvent(aboutCommand);
                // 尝试读取已保存的账号
                String account = savedAccount;
                String password = savedPassword;
                boolean hasStoredAccount = false;

                RmsCache c1 = RmsCache.getInstance();
                if (account == null || password == null) {
                    try {
                        String key = "qk/account";
                        if ((hasStoredAccount = c1.exists(key))) {
                            byte[] bytes = c1.load(key);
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

                loginButton = new ButtonWidget2(focusedButtonBackground);
                loginButton.setImage(loginImage);
                loginButton.setFocusedImage(loginImage);
                loginButton.setPressedImage(buttonBackground);
                loginButton.setDisabledImage(focusedButtonBackground);
                loginButton.setActionListener(this);

                registerButton = new ButtonWidget2(focusedButtonBackground);
                registerButton.setImage(guestImage);
                registerButton.setFocusedImage(guestImage);
                registerButton.setPressedImage(buttonBackground);
                registerButton.setDisabledImage(focusedButtonBackground);
                registerButton.setActionListener(this);

                networkButton = new ButtonWidget2(focusedButtonBackground);
                networkButton.setImage(registerImage);
                networkButton.setFocusedImage(registerImage);
                networkButton.setPressedImage(buttonBackground);
                networkButton.setDisabledImage(focusedButtonBackground);
                networkButton.setActionListener(this);

                forgotButton = new ButtonWidget2(focusedButtonBackground);
                forgotButton.setImage(forgotImage);
                forgotButton.setFocusedImage(forgotImage);
                forgotButton.setPressedImage(buttonBackground);
                forgotButton.setDisabledImage(focusedButtonBackground);
                forgotButton.setActionListener(this);

                VerticalLayout layout = new VerticalLayout(currentForm
                        .getClipWidth());
                layout.setVGap(5);
                currentForm.addListener(layout);
                currentForm.addItem(accountLabel);
                currentForm.addItem(accountField);
                currentForm.addItem(passwordLabel);
                currentForm.addItem(passwordField);
                currentForm.addItem(loginButton);
                currentForm.addItem(registerButton);
                currentForm.addItem(networkButton);
                currentForm.addItem(forgotButton);
                currentForm.setThreshold(3);
                currentForm.updateLayout();
                if (hasStoredAccount) {
                    currentForm
                            .setFocusIndex(currentForm
                                    .indexOfItem(loginButton));
                } else {
                    currentForm.focusNext();
                }

                this.getLayers().clearWidgets();
            }
            break;

            case 2: {
                // 注册表单
                flushRoot();
                this.handleEvent(backCommand);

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

                createAccountButton = new ButtonWidget2(focusedButtonBackground);
                createAccountButton.setImage(okImage);
                createAccountButton.setFocusedImage(okImage);
                createAccountButton.setPressedImage(buttonBackground);
                createAccountButton.setDisabledImage(focusedButtonBackground);
                createAccountButton.setActionListener(this);

                VerticalLayout layout = new VerticalLayout(currentForm.getClipWidth());
                layout.setVGap(5);
                currentForm.addListener(layout);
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

            case 4: {
                // 找回密码表单
                flushRoot();
                this.handleEvent(backCommand);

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

                LabelComponent phoneTipLabel = createLabel(width);
                phoneTipLabel.setText("请输入您的帐号：");
                phoneTipLabel.setForegroundColor(0xFFFFFF);
                phoneTipLabel.setLocked(false);

                phoneField =
                        new TextField(adjacentWidth, fontHeight, 18, 0);
                phoneField.setBackgroundColor(540543);
                phoneField.setBorderColor(1365005);
                phoneField.setFocused(true);
                phoneField.setVisible(true);
                phoneField.setStyled(true);

                submitButton = new ButtonWidget2(focusedButtonBackground);
                submitButton.setImage(okImage);
                submitButton.setFocusedImage(okImage);
                submitButton.setPressedImage(buttonBackground);
                submitButton.setDisabledImage(focusedButtonBackground);
                submitButton.setActionListener(this);
                submitButton.setActionListener(this);

                VerticalLayout layout = new VerticalLayout(currentForm.getClipWidth());
                layout.setVGap(5);
                currentForm.addListener(layout);
                currentForm.addItem(headerLabel);
                currentForm.addItem(phoneTipLabel);
                currentForm.addItem(phoneField);
                currentForm.addItem(submitButton);
                currentForm.updateLayout();
                currentForm.focusNext();

                busy = false;
            }
            break;

            case 5:
                LoginClient client = new LoginClient();
                try {
                    int code = client.fetchSmsNumber();
                    client.getResponseHeader("qk-error");
                    String errorCode = null;

                    if (code == 1) {
                        String m = client.getResponseHeader("qk-smsnumber");

                        GameMidlet.putProperty("qk-smsnumber", m);
                    } else {
                        String em = client.getResponseHeader("qk-error");
                        em = UrlDecoder.decodeWithCharset(em, "utf-8");
                        alert.showMessage(em, backCommand, this);
                    }
                } catch (Exception e) {
                } finally {
                    client.reset();
                }

                String phoneNum = phoneField.getText();

                if (phoneNum == null || phoneNum.trim().length() == 0) {
                    alert.showMessage("帐号不能为空。", menuBackCommand, this);
                    break;
                }

                String smsPort = GameMidlet.getProperty("qk-smsnumber");
                String km = "pw-" + phoneNum;

                try {
                    SmsSender sender = new SmsSender(smsPort);
                    sender.sendNow(km);
                    sender.close2();
                } catch (Exception e) {
                }
                break;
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

                autoNetButton = new ButtonWidget2(width, "●  自动检测");
                wapNetButton = new ButtonWidget2(width, "●  CMWap / UniWap");
                netNetButton = new ButtonWidget2(width, "●  CMNet / UniNet");
                wifiButton = new ButtonWidget2(width, "●  Wi-Fi");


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
                currentForm.addListener(layout);
                currentForm.addItem(headerLabel2);

                currentForm.addItem(autoNetButton);
                currentForm.addItem(wapNetButton);
                currentForm.addItem(netNetButton);
                currentForm.addItem(wifiButton);

                currentForm.updateLayout();
                currentForm.focusNext();
                flushRoot();
                this.handleEvent(backCommand);

                byte netState = HttpConnectionManager.getInstance()
                        .getState();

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

            case 6:
            case 7:
            case 9: {
                String account = this.accountField.getText();
                String password = this.passwordField.getText();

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

                    savedAccount = account2;
                    savedPassword = password2;

                    GameMidlet.putProperty("qk-name", account2);

                }

                LoginClient fa1 = new LoginClient();
                alert.showProgress(250, backCommand, this);
                try {

                    int state = 0;
                    if (this.state == 6) {
                        state = fa1.register(account2,
                                password2);
                    } else if (this.state == 7) {
                        state = fa1.login(account2,
                                password2);
                    } else if (this.state == 9) {
                        // 注册游客
                        state = fa1.loginAsGuest();
                    }
                    if (state == 1) {
                        String smsnumber = fa1
                                .getResponseHeader("qk-smsnumber");

                        String phonemodel = ((MIDlet) GameMidlet.instance)
                                .getAppProperty("qk-phonemodel");
                        fa1.getResponseHeader("qk-platformver");
                        String tpua = fa1.getResponseHeader("qk-tpuaurl");
                        String expireDate = fa1
                                .getResponseHeader("qk-expiredate");
                        String prePay = fa1
                                .getResponseHeader("qk-prepay");

                        String hallUrl = fa1.getResponseHeader("qk-index");


                        if (tpua != null) {
                            tpua = UrlDecoder.decode(tpua);
                            GameMidlet.putProperty("qk-tpuaurl", tpua);
                        }


                        if (expireDate != null) {
                            GameMidlet.putProperty("qk-expiredate", expireDate);
                        }

                        if (prePay != null) {
                            GameMidlet.putProperty("qk-prepay", prePay);
                        } else {
                            GameMidlet.removeProperty("qk-prepay");
                        }

                        if (this.state == 9) {
                            account2 = fa1
                                    .getResponseHeader("qk-name");
                            password2 = fa1
                                    .getResponseHeader("qk-pwd");

                            if (account2 == null
                                    || account2.trim().length() == 0
                                    || password2 == null
                                    || password2.trim().length() == 0) {
                                String msg = "[" + state + "]"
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

                        if (smsnumber == null) {
                            throw new ScriptException2("Missing sms phone info in header");
                        }

                        if (phonemodel == null) {
                            throw new ScriptException2("Missing phone model info in JAD");
                        }
                        GameMidlet.putProperty("qk-phonemodel", phonemodel);
                        GameMidlet.putProperty("qk-smsnumber", smsnumber);
                        GameMidlet.putProperty("qk-expiredate", expireDate);

                        if (hallUrl != null) {
                            CacheEntry ge = ResourceCache
                                    .getInstance().get("hall");
                            ge.put("url", hallUrl);
                            ResourceCache.getInstance().put(ge);
                            GameMidlet.putProperty("qk-index", hallUrl);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeUTF(account2);
                        dos.writeUTF(password2);
                        dos.writeUTF(phonemodel);
                        dos.writeUTF(smsnumber);
                        byte[] b = baos.toByteArray();
                        RmsCache c = RmsCache.getInstance();
                        c.save("qk/account", b,
                                "1");

                        try {
                            String upgrade = fa1.getResponseHeader("qk-upgrade");
                            // 检查是否需要升级平台
                            // 0 不升级
                            // 1 升级，可忽略
                            // 其它 升级，不可忽略
                            if (!"0".equals(upgrade)) {
                                String url = fa1
                                        .getResponseHeader("qk-upgradeurl");
                                String message = fa1
                                        .getResponseHeader("qk-upgradeinfo");
                                if (message == null
                                        || message.trim().length() == 0) {
                                    message = "平台有新版本推出，请更新到最新版本";
                                } else {
                                    message = UrlDecoder.decode(message);
                                }

                                Command2 ok = new Command2(
                                        "确定", (byte) 0);
                                Command2 cancel = new Command2(
                                        "取消", (byte) 1);
                                ThreadListener ll = new ThreadListener(
                                        this, ok, url, cancel);
                                if ("1".equals(upgrade)) {
                                    Command2[] menu = new Command2[2];
                                    menu[0] = ok;
                                    menu[1] = cancel;
                                    alert.showMessageWithButtons(message, menu, ll);
                                } else {
                                    alert.showMessage(message, ok, ll);
                                }
                                return false;
                            }

                        } catch (Exception ee) {
                            String msg = "[" + state + "]" + ee.toString();

                            alert.showMessage(msg, backCommand, this);
                        }

                        if (!busy) {
                            this.requestState(8);
                            return true;
                        }
                    } else if (state == 2) {
                        String m = fa1.getResponseHeader("qk-error");
                        m = UrlDecoder.decodeWithCharset(m, "utf-8");
                        if (this.state == 6) {
                            alert.showMessage(m, cancelCommand, this);
                        } else {
                            alert.showMessage(m, backCommand, this);
                        }
                    } else {
                        String msg = "[" + state + "]"
                                + "网络出错，请稍后重试，或检查网络设置是否正确。";

                        alert.showMessage(msg, backCommand, this);
                    }


                } catch (Exception e) {
                    String msg = "Registration/Login Error!" + e.toString();

                    alert.showMessage(msg, backCommand, this);
                } finally {
                    fa1.reset();
                }
                busy = false;
            }
            break;

            case 8:
                UaUpdater.updateFromServer();
                String s = GameMidlet.getProperty("qk-prepay");
                if(s!=null && s.trim().length() > 0) {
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

    public final boolean test(Item sender, int code) {
        if (sender == null) {
            return false;
        }

        // 任何点击都会重置busy
        this.busy = false;

        if (code == 4) {
            if (sender == networkButton) {
                this.requestState(2);
            } else if (sender == loginButton) {
                this.requestState(7);
            } else if (sender == registerButton) {
                // 注册游客
                this.requestState(9);
            } else if (sender == forgotButton) {
                this.requestState(4);
            } else if (sender == submitButton) {
                this.requestState(5);
            } else if (sender == createAccountButton) {
                this.requestState(6);
            } else if (sender == wapNetButton) {
                try {
                    HttpConnectionManager.getInstance()
                            .setState(
                                    (byte) 10, true);

                    GameMidlet.putProperty("qk-netmode", "10");
                    Command2[] menu = new Command2[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请选择其它上网方式", menu, this);
                } catch (Exception e) {
                    Command2[] menu = new Command2[2];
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

                    Command2[] menu = new Command2[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请选择其它上网方式", menu, this);

                } catch (Exception e) {

                    Command2[] menu = new Command2[2];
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

                    Command2[] menu = new Command2[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请选择其它上网方式", menu, this);

                } catch (Exception e) {

                    Command2[] menu = new Command2[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("保存网络设置失败，可能是RMS已满。", menu, this);

                }

            } else if (sender == autoNetButton) {
                try {

                    HttpConnectionManager.getInstance()
                            .setState(
                                    (byte) 0, true);
                    GameMidlet.putProperty("qk-netmode", "0");

                    Command2[] menu = new Command2[2];
                    menu[0] = saveCommand;
                    menu[1] = cancelCommand;
                    alert.showMessageWithButtons("您的网络设置已保存，如无法登录，请检查网络设置", menu, this);

                } catch (Exception e) {

                    Command2[] menu = new Command2[2];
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
        phoneField = null;
        loginButton = null;
        networkButton = null;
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
        if (result.isPressed()) {
            Command2 command = result.item;
            if (command == exitCommand) {
                Command2[] menu = new Command2[2];
                menu[0] = confirmCommand;
                menu[1] = cancelCommand;
                alert.showMessageWithButtons("确定要退出吗？", menu, this);
            } else if (command == menuBackCommand) {
                this.getLayers().clearWidgets();
            } else if (command == backCommand
                    || command == saveCommand) {
                this.requestState(1);
            } else if (command == helpCommand) {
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
