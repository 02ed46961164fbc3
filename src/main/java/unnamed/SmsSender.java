package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信发送类
 * 
 */
public final class SmsSender implements Runnable {
	private MessageConnection connection = null;
	private String address = null;
	private ContextPair callback = null;
	private String text;
	private boolean sent;

	/**
	 * 构造函数
	 * 
	 * @param number
	 *            消息号码
	 */
	public SmsSender(String number) {
		if (number == null || number.trim().length() == 0) {
			throw new ScriptException("No phone Number given!");
		}
		StringBuffer buffer = new StringBuffer();
		if (!number.startsWith("sms://")) {
			buffer.append("sms://");
		}

		buffer.append(number);

		this.address = buffer.toString();
	}

	/**
	 * 关闭连接
	 * 
	 */
	public final void close() {
		if (connection == null) {
			return;
		}

		try {
			connection.close();
		} catch (Exception ex) {
		}

		connection = null;
	}

	/**
	 * Always returns true at once. The real result reaches the ContextPair's closure from
	 * run(). Each call sends through its own SmsSender, so its thread has its own text, callback and
	 * connection.
	 */
	public final boolean sendAsync(String text, ContextPair callback) {
		SmsSender sender = new SmsSender(this.address);
		sender.callback = callback;
		sender.text = text;
		new Thread(sender).start();
		return true;
	}
	
	public final void run(){
		sent = sendText(text);
		close();
		if (callback != null) {
			// The result is passed to the closure on the sending thread, so the runtime's lock is held
			// around the call.
			synchronized (callback.frame.stack.runtime) {
				callback.frame.stack.runtime.call(callback.closure, new Object[] { sent ? Boolean.TRUE : Boolean.FALSE });
			}
		}
	}
	/**
	 * 同步发送，会出现阻塞
	 * 
	 * @param text
	 *            消息内容
	 * @return 发送成功返回true
	 */
	public final boolean sendNow(String text) {
		boolean result = sendText(text);
		close();
		return result;
	}

	private boolean sendText(String text) {
		// Closes any earlier connection first, so one instance keeps at most one open.
		close();
		boolean ok = false;
		try {
			connection = (MessageConnection) Connector.open(address);
			TextMessage textmessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			textmessage.setAddress(address);
			textmessage.setPayloadText(text);
			connection.send(textmessage);
			ok = true;
		} catch (SecurityException ev) {
			String message = ev.toString();
			if (message != null && message.indexOf("Port") != -1) {
				if (address.indexOf(":") != -1) {
					String sub_str_address = address.substring(0, address.lastIndexOf(':'));
					try {
						if (connection != null) {
							connection.close();
						}
					} catch (IOException ev2) {
						ev2.printStackTrace();
					}
					try {
						connection = (MessageConnection) Connector.open(sub_str_address);
						TextMessage tm = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
						tm.setAddress(sub_str_address);
						tm.setPayloadText(text);
						connection.send(tm);
						ok = true;
					} catch (Exception ev3) {
					}
				}
			}
		} catch (Exception ev) {
		}
		// Every other failure is swallowed; false only means the message was not sent.
		return ok;
	}
	static{
		Logger.getLogger("SMS");
	}
}
