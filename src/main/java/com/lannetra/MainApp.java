/*
 * At startup, loads the stylesheet, sets the initial command bar, then registers named CacheEntry
 * records in the ResourceCache singleton, each naming a handler class by its runtime class name
 * and, for script entries, a url and other values added with put. Most remote urls are the host
 * property with a path appended. It then picks a connection state from the net-mode property and
 * last enqueues a Cacheable keyed "logo", the key of an entry registered above, on the TaskRunner.
 */
package com.lannetra;

import unnamed.CacheEntry;
import unnamed.Cacheable;
import unnamed.GameMidlet;
import unnamed.HttpConnectionManager;
import unnamed.MenuScreen;
import unnamed.PlatformViewer;
import unnamed.TestScreenViewer;
import unnamed.Refresher;
import unnamed.ResourceCache;
import unnamed.ScriptActivity;
import unnamed.SessionKeeper;
import unnamed.StartupState;
import unnamed.TaskRunner;

public class MainApp extends GameMidlet {
	protected final void onReady() {
		//加载皮肤
		settings.load("/res/ui/platform/stylesheet.css");
		// 设置初始场景
		controller.setCommandBar(new MenuScreen());
		
		// The host URL is later prefixed to paths with no separator added, so a value ending in
		// "/" such as "host/" yields "host/ksp/down/hall".
		final String hostURL = getProperty("Lannetra-Host-Url");
		final String debugURL = instance.getAppProperty("Debug-URL");
		
		//KSP文件，参看相关资料
		CacheEntry lua = new CacheEntry();
		lua.key = "lua";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		// Only the class name string is stored; the instance made here is used just to read it.
		lua.className = new ScriptActivity().getClass().getName();//KSP类
		ResourceCache.getInstance().put(lua);
		
		CacheEntry keepalive = new CacheEntry();
		keepalive.key = "keepalive";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		keepalive.className = new SessionKeeper().getClass().getName();//KSP类
		// Of these entries, only keepalive and prepay set flags, with 1 here and 0 for prepay.
		keepalive.flags = (byte) 1;
		ResourceCache.getInstance().put(keepalive);
		
		CacheEntry hall = new CacheEntry();
		hall.key = "hall";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		hall.className = new ScriptActivity().getClass().getName();//KSP类
		// A non-blank debug URL replaces the hall url outright, with no host prefix; a value of
		// spaces only counts as blank and falls back to the host path.
		if (debugURL != null && debugURL.trim().length() != 0) {
			hall.put("url", debugURL);
		} else {
			hall.put("url", hostURL + "ksp/down/hall");//KSP远程位置 
		}
		hall.put("login", null);
		ResourceCache.getInstance().put(hall);
		
		
		CacheEntry login = new CacheEntry();
		login.key = "login";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		login.className = new PlatformViewer().getClass().getName();//KSP类
		ResourceCache.getInstance().put(login);
		
		CacheEntry help = new CacheEntry();
		help.key = "help";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		help.className = new ScriptActivity().getClass().getName();//KSP类
		// The help path is "down/ksp/help", not the "ksp/down/..." form used for hall.
		help.put("url", hostURL + "down/ksp/help");//KSP远程位置 
		help.put("login", null);
		ResourceCache.getInstance().put(help);
		
		//关于软件
		CacheEntry about = new CacheEntry();
		about.key = "about";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		about.className = new ScriptActivity().getClass().getName();//KSP类
		about.put("url", hostURL + instance.getAppProperty("Lannetra-aboutURL"));//KSP远程位置 
		about.put("login", null);
		ResourceCache.getInstance().put(about);
		
		CacheEntry quit = new CacheEntry();
		quit.key = "quit";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		quit.className = new Refresher().getClass().getName();//KSP类
		ResourceCache.getInstance().put(quit);
		
		CacheEntry logo = new CacheEntry();
		logo.key = "logo";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		logo.className = new StartupState().getClass().getName();//KSP类
		ResourceCache.getInstance().put(logo);
		
		CacheEntry test = new CacheEntry();
		test.key = "test";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		test.className = new TestScreenViewer().getClass().getName();//KSP类
		ResourceCache.getInstance().put(test);
		
		CacheEntry prepay = new CacheEntry();
		prepay.key = "prepay";//用于脚本的引用的文件路径 例如: new Cacheable("doc")
		prepay.className = new ScriptActivity().getClass().getName();//KSP类
		// Unlike the other script entries, this url is not prefixed with the host URL.
		prepay.put("url", "ksp/down/prepay");
		prepay.put("taskType", "foreground");
		prepay.flags = (byte) 0;
		ResourceCache.getInstance().put(prepay);
		
		// The net-mode value is lowercased and searched for "wap" first, so a value containing
		// both words, such as "wapnet", selects state 0; a value with neither leaves the
		// connection state unchanged.
		String netMode = instance.getAppProperty("Lannetra-Net-Mode");
		if (netMode != null && netMode.trim().length()>0) {
			netMode = netMode.toLowerCase();
			if (netMode.indexOf("wap")!=-1) {
				try {
					// A failure to set the state is printed and startup continues.
					HttpConnectionManager.getInstance().setState((byte) 0,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (netMode.indexOf("net")!=-1) {
				try {
					HttpConnectionManager.getInstance().setState((byte) 1,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		//启动初始化
		try {
			// Enqueued after every registration above.
			TaskRunner.getInstance().enqueue(new Cacheable("logo"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
