package unnamed;

/**
 * 
 * 短信筛选器
 *
 */
public interface MessageFilter {
	/**
	 * 
	 * @param from 来源号码
	 * @param content 短信内容
	 * @return 返回是否匹配
	 */
	boolean accept(String from, NamedList content);
	
}
