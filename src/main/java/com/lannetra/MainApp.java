package com.lannetra;

import javax.microedition.midlet.MIDlet;

import unnamed.CacheEntry;
import unnamed.Cacheable;
import unnamed.GameMidlet;
import unnamed.HttpConnectionManager;
import unnamed.MenuScreen;
import unnamed.PlatformViewer;
import unnamed.PlatformViewer2;
import unnamed.Refresher;
import unnamed.ResourceCache;
import unnamed.ScriptActivity;
import unnamed.SessionKeeper;
import unnamed.StartupState;
import unnamed.TaskRunner;

/**
 * Registers every named entry before submitting "logo", the only entry started here.
 */
public class MainApp extends GameMidlet {
	protected final void onReady() {
		//加载皮肤
		settings.load("/res/ui/platform/stylesheet.css");
		// 设置初始场景
		controller.setScene(new MenuScreen());
		
		final String hostURL = getProperty("Lannetra-Host-Url");
		final String debugURL = ((MIDlet) instance).getAppProperty("Debug-URL");
		
		//KSP文件，参看相关资料
		CacheEntry lua = new CacheEntry();
		lua.id = "lua";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		lua.handlerClass = new ScriptActivity().getClass().getName();//KSP类
		ResourceCache.getInstance().register(lua);
		
		CacheEntry keepalive = new CacheEntry();
		keepalive.id = "keepalive";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		keepalive.handlerClass = new SessionKeeper().getClass().getName();//KSP类
		keepalive.used = (byte) 1;
		ResourceCache.getInstance().register(keepalive);
		
		CacheEntry hall = new CacheEntry();
		hall.id = "hall";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		hall.handlerClass = new ScriptActivity().getClass().getName();//KSP类
		// A blank or whitespace-only Debug-URL counts as absent. Otherwise it is used as is, with
		// no hostURL prefix.
		if (debugURL != null && debugURL.trim().length() != 0) {
			hall.set("url", debugURL);
		} else {
			// Nothing is inserted between hostURL and the suffix, so the host value must end with
			// the path separator.
			hall.set("url", hostURL + "ksp/down/hall");//KSP远程位置 
		}
		hall.set("login", null);
		ResourceCache.getInstance().register(hall);
		
		
		CacheEntry login = new CacheEntry();
		login.id = "login";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		login.handlerClass = new PlatformViewer().getClass().getName();//KSP类
		ResourceCache.getInstance().register(login);
		
		CacheEntry help = new CacheEntry();
		help.id = "help";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		help.handlerClass = new ScriptActivity().getClass().getName();//KSP类
		help.set("url", hostURL + "down/ksp/help");//KSP远程位置 
		help.set("login", null);
		ResourceCache.getInstance().register(help);
		
		//关于软件
		CacheEntry about = new CacheEntry();
		about.id = "about";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		about.handlerClass = new ScriptActivity().getClass().getName();//KSP类
		about.set("url", hostURL + ((MIDlet) instance).getAppProperty("Lannetra-aboutURL"));//KSP远程位置 
		about.set("login", null);
		ResourceCache.getInstance().register(about);
		
		CacheEntry quit = new CacheEntry();
		quit.id = "quit";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		quit.handlerClass = new Refresher().getClass().getName();//KSP类
		ResourceCache.getInstance().register(quit);
		
		CacheEntry logo = new CacheEntry();
		logo.id = "logo";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		logo.handlerClass = new StartupState().getClass().getName();//KSP类
		ResourceCache.getInstance().register(logo);
		
		CacheEntry test = new CacheEntry();
		test.id = "test";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		test.handlerClass = new PlatformViewer2().getClass().getName();//KSP类
		ResourceCache.getInstance().register(test);
		
		CacheEntry prepay = new CacheEntry();
		prepay.id = "prepay";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		prepay.handlerClass = new ScriptActivity().getClass().getName();//KSP类
		// Unlike hall, help and about, this url is not prefixed with hostURL.
		prepay.set("url", "ksp/down/prepay");
		prepay.set("taskType", "foreground");
		prepay.used = (byte) 0;
		ResourceCache.getInstance().register(prepay);
		
		String netMode = ((MIDlet) instance).getAppProperty("Lannetra-Net-Mode");
		// Matching is by substring, ignoring case. "wap" is tested first, so a value containing
		// both picks mode 0. Any other value leaves the connection manager's mode unchanged.
		if (netMode != null && netMode.trim().length()>0) {
			netMode = netMode.toLowerCase();
			if (netMode.indexOf("wap")!=-1) {
				// A failure to switch the net mode is only printed, and startup continues.
				try {
					HttpConnectionManager.getInstance().setNetMode((byte) 0,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (netMode.indexOf("net")!=-1) {
				try {
					HttpConnectionManager.getInstance().setNetMode((byte) 1,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		//启动初始化
		try {
			// Refers to the "logo" entry by the id registered above, so it must come after that
			// registration.
			Cacheable co = new Cacheable("logo");
			TaskRunner.getInstance().submit(co);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
